package com.bradavan.ar.geo.math;

/**
 * A point or vector in 3D space.
 */
public class Point3F {

    public float X;
    public float Y;
    public float Z;

    public Point3F() {
    }
}
