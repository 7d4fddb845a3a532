/*
 * Classifies one touch gesture as a tap, a swipe, petting or a circle from the points recorded by
 * touchStart, touchMove and touchEnd. touchStart resets the list and the type. Each touchMove
 * appends a point and reanalyses, and touchEnd does a final analysis. Once a type other than None
 * is set, later moves and the end return it unchanged until the next touchStart. analyzeTouchList
 * works in dp; it sums per-axis path length and the turning angle around the bounding-box centre.
 * A nearly straight path at release gives a swipe; otherwise the result is a circle or petting.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.Point;

import com.qualavik.mylittlepet.manager.AppState;
import util.Logger;

import java.util.ArrayList;

public class TouchTracker {

    public enum TouchType {
        None, Tap, FastestSwipe, FastSwipe, SlowSwipe, Petting, FastPetting, Circle, Circle2, Circle3
    }

    class TouchPoint {
        int x;
        int y;
        long timeMillis;

        public TouchPoint(int x, int y, long timeMillis) {
            this.x = x;
            this.y = y;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * In arrival order; index 0 is the start point, the origin for duration and straight-line
     * distance.
     */
    ArrayList<TouchPoint> touchPoints;
    TouchType touchType;
    /**
     * Written only when a swipe is chosen: the start-to-last offset, converted back to pixels.
     */
    Point swipePoint;

    public TouchTracker() {
        touchPoints = new ArrayList<>();
        touchType = TouchType.None;

        swipePoint = new Point();
    }

    void updateTouchType( boolean timeOut, boolean finalCall) {
        touchType = analyzeTouchList( timeOut, finalCall);

        if ( touchType != TouchType.None) {
            if ( Logger.canLog) {
                Logger.writeLog(Logger.TAG_TOUCH, "Touch Motion : " + touchType + ", timeout : " + timeOut);
            }
        }
    }

    public TouchType analyzeTouchList( boolean timeOut, boolean finalCall) {
        // timeOut comes from a move more than 2000 ms after the start, finalCall from touchEnd;
        // either one forces at least Tap instead of None.
        boolean forceGet = (timeOut | finalCall);

        if ( touchPoints.size() <= 1) {
            if ( forceGet) return TouchType.Tap;
            return TouchType.None;
        }

        TouchPoint srcPoint = touchPoints.get(0);

        double density = AppState.getInstance().getDensity();

        // Dividing by density turns pixels into dp, so the 10, 60, 90 and 150 thresholds are in
        // dp.
        double x = srcPoint.x / density;
        double y = srcPoint.y / density;
        long duration = touchPoints.get(touchPoints.size()-1).timeMillis - srcPoint.timeMillis;

        // Guards the divisions by duration below.
        if (duration == 0) {
            if ( forceGet) return TouchType.Tap;
            return TouchType.None;
        }

        // 0 - 360 까지의 각도를 더하기 위해 totalAngle은 double
        double totalAbsX = 0, totalAbsY = 0, lastX = x, lastY = y;
        double totalAbsAngle = 0, totalAngle = 0;
        double maxX = -99999, minX = 99999, maxY = -99999, minY = 99999;

        // bounding box of all points; its center is the pivot for the rotation angles
        for( TouchPoint touchPoint : touchPoints) {
            double newX = touchPoint.x / density;
            double newY = touchPoint.y / density;

            if ( newX < minX) minX = newX;
            if ( newX > maxX) maxX = newX;
            if ( newY < minY) minY = newY;
            if ( newY > maxY) maxY = newY;
        }

        double centerX = (maxX + minX) / 2;
        double centerY = (maxY + minY) / 2;
        // Starting angle of the first point around the bounding-box centre, in degrees.
        double lastAngle = (Math.atan2(x - centerX, y - centerY) * 180.0 / Math.PI);

        for( TouchPoint touchPoint : touchPoints) {
            if ( touchPoint == srcPoint) continue;

            double newX = touchPoint.x / density;
            double newY = touchPoint.y / density;

            totalAbsX += Math.abs(newX - lastX);
            totalAbsY += Math.abs(newY - lastY);

            // Angle of the previous point (lastX, lastY) around the centre, shifted into 0..360.
            double newAngle = (Math.atan2(lastX - centerX, lastY - centerY) * 180.0 / Math.PI);
            if ( newAngle < 0) newAngle += 360;

            double angleDiff = newAngle - lastAngle;
            // A jump of 270 degrees or more is taken as wrapping past 0/360, e.g. 350 to 10 gives
            // -340, corrected to +20.
            if ( angleDiff >= 270.0) angleDiff -= 360.0;
            else if ( angleDiff <= -270.0) angleDiff += 360.0;

            // totalAbsAngle counts all turning, while in totalAngle opposite turns cancel; their
            // gap measures back-and-forth motion.
            totalAbsAngle += Math.abs(angleDiff);
            totalAngle += angleDiff;

            lastX = newX;
            lastY = newY;
            lastAngle = newAngle;
        }

        // Per-axis speeds in dp per second.
        double xV = totalAbsX * 1000 / duration;
        double yV = totalAbsY * 1000 / duration;

        double v = Math.sqrt( xV * xV + yV * yV);

        // duration cancels out, so distance is sqrt(totalAbsX² + totalAbsY²), e.g. 30 and 40 dp
        // give 50 dp.
        double distance = v * duration / 1000;

        // Under 10 dp of movement the result is None while the gesture continues and Tap once
        // forced.
        if ( !forceGet && distance < 10) return TouchType.None;
        if ( forceGet && distance < 10) return TouchType.Tap;

        double shortDistance = Math.sqrt( (lastX-x)*(lastX-x) + (lastY-y)*(lastY-y));
        Logger.writeLog(Logger.TAG_TOUCH, String.format("Short D : %.1f", shortDistance));

        // A swipe needs a release and a path at most 20% longer than the straight line, e.g. 115
        // dp of path against 100 dp straight qualifies.
        if ( finalCall && distance < shortDistance * 1.2) {
            // swipe : 손끝을 땐 상태로 설정
            // 직선과 거의 일치할 때로 해야 함

            swipePoint.set( (int)((lastX - x) * density), (int)((lastY - y) * density));

            // Swipe 판단 기준
            if ( distance < 60 ) {
                return TouchType.FastestSwipe;
            } else if ( distance > 150 ) {
                return TouchType.FastSwipe;
            } else {
                // Between 60 and 150 dp, a path under 90 dp moving faster than 600 dp/s still
                // counts as the fastest swipe.
                if ( distance < 90 && v > 600) {
                    return TouchType.FastestSwipe;
                } else {
                    return TouchType.SlowSwipe;
                }
            }

        } else {
            // swipe 아니면서 final 이 아니면.. wait in motion
            if ( !forceGet) return TouchType.None;

            // final에서 손을 안 놓았을 때. 혹은 시간초과일때
            // 혹은.. 움직인 게 포착되지 않았을 때
            if ( !finalCall) return TouchType.None;

            // Reached only from touchEnd; a timeout alone returned None above. Circled means more
            // than 270 degrees of turning with under a tenth cancelled, e.g. 400 total and 380 net
            // gives 20 < 40, which is Circle.
            boolean circled = ( totalAbsAngle > 270.0 && ( totalAbsAngle - Math.abs(totalAngle) < totalAbsAngle / 10) );
            if ( circled) {
                if ( totalAbsAngle < 540.0) {
                    return TouchType.Circle;
                } else if ( totalAbsAngle < 900.0) {
                    return TouchType.Circle2;
                } else {
                    return TouchType.Circle3;
                }
            } else {
                return TouchType.Petting;
            }
        }
    }

    public Point getSwipePoint() {
        return swipePoint;
    }

    public TouchType getTouchType() {
        return touchType;
    }

    public TouchType touchEnd() {
        // A decided type is kept until touchStart resets it.
        if ( touchType != TouchType.None) return touchType;

        updateTouchType( false, true);
        return touchType;
    }

    public TouchType touchMove(int x, int y, long lTime) {
        if ( touchType != TouchType.None) return touchType;

        // Needs a prior touchStart, or get(0) throws IndexOutOfBoundsException on the empty list.
        long duration = lTime - touchPoints.get(0).timeMillis;

        touchPoints.add( new TouchPoint(x, y, lTime));
        updateTouchType( duration > 2000, false);
        return touchType;
    }

    public void touchStart(int x, int y, long lTime) {
        touchType = TouchType.None;
        // Points from the previous gesture are dropped, so each analysis sees only the current
        // touch.
        touchPoints.clear();

        touchPoints.add( new TouchPoint(x, y, lTime));
    }
}
