/*
 * Holds a point's x and y position, an integer internal id fixed at construction and a string
 * public id that stays null until setPublicID is called.
 */
package com.bradavan.ar.recognition.items;

public class InterestPoint {
	
	private String _public_id;
	private float _x;
	private float _y;
	private int _internal_id;
	
	public InterestPoint(float x, float y, int ipid)	{
		_x = x;
		_y = y;
		_internal_id = ipid;
	}

	public int getInternalID(){
		return _internal_id;
	}
	
	public void setPos(float x, float y) {
		_x = x;
		_y = y;
	}
	
	public String getPublicID() {
		return _public_id;
	}
	
	public void setPublicID(String id) {
		_public_id = id;
	}
	
	public float getX() {
		return _x;
	}
	
	public float getY() {
		return _y;
	}
}
