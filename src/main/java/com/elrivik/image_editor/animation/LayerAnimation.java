/*
 * Holds one layer's animation settings: a display name, a speed, an interpolator and optional
 * keyframes. Speed and interpolator are filled lazily: getSpeed falls back to NORMAL and
 * getInterpolator to the subclass's createInterpolator, and each result is stored for later calls.
 * toJson records the class name, speed duration and interpolator class name. fromJson rebuilds the
 * matching subclass and resolves the interpolator and speed through interpolatorFor and
 * AnimationSpeed.fromDuration.
 */
package com.elrivik.image_editor.animation;

import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.elrivik.image_editor.layer.Layer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for an animation of a single layer
 */
public abstract class LayerAnimation {

    /**
     * Here we define our saved animation name
     */
    protected String name;


    protected int sortWeight = 6;
    /**
     * Keyframes for the animation
     */
    protected ArrayList<Integer> keyframes;
    /**
     * The animated layer
     */
    protected Layer layer;

    /**
     * Defaults to a given interpolator
     */
    public abstract Interpolator createInterpolator();

    /**
     * Can change interpolation mode
     */
    public void setInterpolator(Interpolator interpolator) {
        // A non-null value set here stops getInterpolator from ever calling createInterpolator.
        this.interpolator = interpolator;
    }

    /**
     * We can change speed
     */
    public void setSpeed(AnimationSpeed speed) {
        // A non-null value set here replaces the NORMAL fallback that getSpeed would otherwise
        // store.
        this.speed = speed;
    }

    /*
     * Define what keyframes to use for input to the animation
     */
    public void setKeyframes(ArrayList<Integer> frames) {
        // The list is kept by reference and appears only in toString; toJson does not write
        // keyframes.
        this.keyframes = frames;
    }

    /**
     * Friendly name of this animation
     */
    public String getName() {
        return name;
    }

    public LayerAnimation(Layer layer, String name) {
        this.layer = layer;
        this.name = name;
    }

    /**
     * Both fields stay null until they are set or first read through their getters, which fill
     * them lazily.
     */
    private Interpolator interpolator;
    private AnimationSpeed speed;

    public Interpolator getInterpolator() {
        // The default is created once and kept, so later calls return the same instance until
        // setInterpolator replaces it.
        if (interpolator == null) {
            interpolator = createInterpolator();
        }
        return interpolator;

    }

    public AnimationSpeed getSpeed() {
        if (speed == null) {
            // A missing speed becomes NORMAL, with duration 600, and is stored so it stays fixed
            // afterwards.
            speed = AnimationSpeed.defaultSpeed();
        }
        return speed;
    }

    /**
     * Writes the keys fromJson reads back: the speed as its duration number and the interpolator
     * as its simple class name. Calling it fills in any lazy speed or interpolator.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("className", this.getClass().getSimpleName());
        json.put("friendlyName", this.getName());
        json.put("speed", this.getSpeed().getDuration());
        json.put("interpolatorName", this.getInterpolator().getClass().getSimpleName());
        return json;
    }

    /**
     * Maps the saved class names to concrete animations; both the older saved names and the
     * simple class names that toJson writes are accepted.
     */
    public static LayerAnimation fromJson(Layer layer, JSONObject json) throws JSONException {
        LayerAnimation layerAnimation = null;
        String className = json.getString("className");
        switch (className) {
            case "NoneOverallLayerAnimation":
            case "NoneAnimation":
                layerAnimation = new NoneAnimation(layer);
                break;
            case "FadeInAndScaleInOverallLayerAnimation":
            case "ScaleInAnimation":
                layerAnimation = new ScaleInAnimation(layer);
                break;
            case "FadeInAndScaleOutOverallLayerAnimation":
            case "ScaleOutAnimation":
                layerAnimation = new ScaleOutAnimation(layer);
                break;
            case "FadeInOverallLayerAnimation":
            case "FadeInAnimation":
                layerAnimation = new FadeInAnimation(layer);
                break;
            case "SlideInFromLeftOverallLayerAnimation":
            case "SlideFromLeftAnimation":
                layerAnimation = new SlideFromLeftAnimation(layer);
                break;

            case "SlideInFromRightOverallLayerAnimation":
            case "SlideFromRightAnimation":
                layerAnimation = new SlideFromRightAnimation(layer);
                break;

            case "SlideInFromTopOverallLayerAnimation":
            case "SlideFromTopAnimation":
                layerAnimation = new SlideFromTopAnimation(layer);
                break;

            case "SlideInFromBottomOverallLayerAnimation":
            case "SlideFromBottomAnimation":
                layerAnimation = new SlideFromBottomAnimation(layer);
                break;


            case "SlideInFromTopLeftOverallLayerAnimation":
            case "SlideFromTopLeftAnimation":
                layerAnimation = new SlideFromTopLeftAnimation(layer);
                break;

            case "SlideInFromTopRightOverallLayerAnimation":
            case "SlideFromTopRightAnimation":
                layerAnimation = new SlideFromTopRightAnimation(layer);
                break;

            case "SlideInFromBottomLeftOverallLayerAnimation":
            case "SlideFromBottomLeftAnimation":
                layerAnimation = new SlideFromBottomLeftAnimation(layer);
                break;

            case "SlideInFromBottomRightOverallLayerAnimation":
            case "SlideFromBottomRightAnimation":
                layerAnimation = new SlideFromBottomRightAnimation(layer);
                break;


        }
        // An unrecognised name gives null, so no explicit interpolator is set and getInterpolator
        // later falls back to the subclass default. A missing key makes getString throw
        // JSONException.
        Interpolator interpolator = interpolatorFor(json.getString("interpolatorName"));
        if (interpolator != null) {
            layerAnimation.setInterpolator(interpolator);
        }
        // optInt yields 0 for a missing speed, and fromDuration maps 0 to NORMAL. A saved 300
        // returns FAST and 900 returns SLOW.
        layerAnimation.setSpeed(AnimationSpeed.fromDuration(json.optInt("speed")));
        return layerAnimation;
    }

    /**
     * Accepts the Android interpolator simple class names that toJson writes, plus four short
     * names. A null or empty name gives AccelerateDecelerateInterpolator, and any other unknown
     * name gives null.
     */
    public static Interpolator interpolatorFor(String name) {
        if (TextUtils.isEmpty(name)) {
            return new AccelerateDecelerateInterpolator();
        }

        switch (name) {
            case "AccelerateDecelerateInterpolator":
            case "Accelerate":
                return new AccelerateDecelerateInterpolator();
            case "DecelerateInterpolator":
            case "Decelerate":
                return new DecelerateInterpolator();
            case "BounceInterpolator":
            case "Bounce":
                return new BounceInterpolator();
            case "OvershootInterpolator":
            case "Overshoot":
                return new OvershootInterpolator();
            case "AnticipateOvershootInterpolator":
                return new AnticipateOvershootInterpolator();
            case "LinearInterpolator":
                return new LinearInterpolator();

            // These three come from the support library, and their case labels match its class
            // simple names.
            case "LinearOutSlowInInterpolator":
                return new LinearOutSlowInInterpolator();
            case "FastOutLinearInInterpolator":
                return new FastOutLinearInInterpolator();
            case "FastOutSlowInInterpolator":
                return new FastOutSlowInInterpolator();
            default:
                return null;

        }

    }

    @Override
    public String toString() {
        // Calling this creates the default interpolator if none is set, but it prints the raw
        // speed field, which is null until getSpeed or setSpeed runs.
        return name + " -  : " + speed + " : " + getInterpolator() + " | " + keyframes;
    }

    /**
     * Each speed has a fixed duration: FAST 300, NORMAL 600, SLOW 900. fromDuration inverts this
     * and sends every unmatched value, 600 included, to NORMAL.
     */
    public enum AnimationSpeed {
        SLOW,
        NORMAL,
        FAST;

        public int getDuration() {
            switch (this) {
                case FAST:
                    return 300;
                case NORMAL:
                    return 600;
                case SLOW:
                    return 900;
            }
            return 300;
        }

        public static AnimationSpeed defaultSpeed() {
            return NORMAL;
        }

        public static AnimationSpeed fromDuration(int duration) {
            switch (duration) {
                case 300:
                    return FAST;
                case 900:
                    return SLOW;
            }
            return NORMAL;
        }
    }

}
