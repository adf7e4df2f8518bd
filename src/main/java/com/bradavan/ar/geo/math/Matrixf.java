package com.bradavan.ar.geo.math;

/**
 * A 4x4 matrix of floats, row-major, identity when created.
 */
public class Matrixf {

    public final float[] M = new float[16];

    public Matrixf() {
        M[0] = M[5] = M[10] = M[15] = 1;
    }
}
