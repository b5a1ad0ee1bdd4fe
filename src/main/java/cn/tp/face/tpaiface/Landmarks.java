/*
 * Holds a point list that starts empty and is filled by get_landmarks.
 */
package cn.tp.face.tpaiface;

import android.graphics.Point;

import java.util.ArrayList;

public class Landmarks {
    public ArrayList<Point> points;

    public Landmarks(){
        points = new ArrayList<Point>();
    }
}
