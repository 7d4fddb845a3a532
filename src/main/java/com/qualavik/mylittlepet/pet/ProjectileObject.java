/*
 * Moves an untouchable image upward like a launched projectile. Each 20 ms physics step slows the
 * velocity by a deceleration of airResistance*velocity + 2000, clamped at zero. It then moves the
 * object up by the velocity and sideways by drift, both scaled by baseImageScale, notifies the
 * listener and schedules the next step. Once the velocity turns negative, the movement reverses
 * and the object falls.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;

// 발사체 물체.
// 발사체는 터치될 수 없다.
public class ProjectileObject extends FallingItemObj {
	
	public ProjectileObject( Context ctx, String imgType, String imgName, Point pos, int alignFlag, float drift, float velocity) {
		super( ctx, imgType, imgName, pos, alignFlag, drift, velocity);
		setTouchable( false);

		moveObjPosition( pos, false);
	}

	@Override
	protected void applyPhysics() {
		float timeMS = 20;

		// detect acceleration by air drag : airdrag?
		float airDrag = this.airResistance * this.velocity + 2000;
		if (airDrag < 0)
			airDrag = 0;
		
		float accel = airDrag;  
		// E.g. velocity 1000 and airResistance 0 give an accel of 2000 and vd = 40, leaving
		// velocity 960, so movement is 960*20/1000 = 19.2 px times baseImageScale.
		float vd = (accel * timeMS) / 1000.0f;	// Velocity Delta
		
		this.velocity -= vd;
		
		float movement = this.velocity * timeMS;
		movement = movement * baseImageScale / 1000.0f;
		
		float mdx = (drift * timeMS * baseImageScale) / 1000.0f;		// drift는 X축 방향으로 drift 속도. 
		
		// posX and posY keep the fractional movement, and only the drawn point is truncated to
		// int, so small steps still add up.
		Point dp = new Point( (int)(this.posX + mdx), (int)(this.posY - movement));
		this.posX += mdx;
		this.posY -= movement;
		
		moveObjPosition( dp, true);

		if (eventListener != null) {
			eventListener.onObjMoved( this, dp);
		}
		
		scheduleNextStep();
	}
}
