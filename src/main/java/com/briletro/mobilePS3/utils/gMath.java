/*
 * Static 2D helpers on integer screen points: the distance between points and the angle of a point
 * around a centre.
 */
package com.briletro.mobilePS3.utils;

import android.graphics.Point;

public class gMath {
    public static double lineLength(Point a,Point b) {
        return Math.sqrt(((b.x-a.x)*(b.x-a.x))+((b.y-a.y)*(b.y-a.y)));
    }
    
    /**
     * c=(0,0) and s=(0,-1) give atan2(1,0)+π = 3π/2; results lie in (0, 2π].
     */
    public static double getAngleFromCenter(Point c, Point s) {
        return (Math.atan2(-(s.y-c.y),c.x-s.x)+Math.PI);
    }
    
    public static double getAngleFromCenterDeg(Point c, Point s) {
        return radToDegree(Math.atan2((s.y-c.y),(c.x-s.x)));
    }

    public static double radToDegree(Double deg) {
        return (deg*180)/Math.PI;
    }
}
