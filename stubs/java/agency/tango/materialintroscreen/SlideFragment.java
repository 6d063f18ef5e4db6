/*
 * Stand-in for material-intro-screen's agency.tango.materialintroscreen.SlideFragment: one page of
 * a MaterialIntroActivity. The activity paints its background and buttons in the colours the slide
 * names and asks canMoveFurther() before leaving it.
 */
package agency.tango.materialintroscreen;

import android.support.v4.app.Fragment;

public abstract class SlideFragment extends Fragment {

    /**
     * Colour resource of the screen behind this slide.
     */
    public abstract int backgroundColor();

    /**
     * Colour resource of the next/back buttons while this slide is shown.
     */
    public abstract int buttonsColor();

    public boolean canMoveFurther() {
        return true;
    }

    public String cantMoveFurtherErrorMessage() {
        return "You can't move further";
    }
}
