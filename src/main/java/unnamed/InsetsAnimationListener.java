/*
 * Listens for window insets and turns each change into an inset animation. It compares the new
 * insets with the last ones it recorded and works out which inset types grew or shrank. It then
 * starts a ValueAnimator that dispatches progress to the view's inset callbacks. Each path ends by
 * recording the new insets and handing the original insets on.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Interpolator;

import com.velsarel.android.app.gpxviewer.R;

import java.util.Objects;
import java.util.WeakHashMap;

public final class InsetsAnimationListener implements View.OnApplyWindowInsetsListener {

    public final InsetsCallback insetsHolder;
    public InsetsCompat lastInsets;

    public InsetsAnimationListener(View view, InsetsCallback insetsHolder) {
        this.insetsHolder = insetsHolder;
        WeakHashMap weakHashMap = ViewRegistry.weakViews;
        InsetsCompat fromView = ViewInsetsReader.getRootInsets(view);
        if (fromView != null) {
            int version = Build.VERSION.SDK_INT;
            // The builder class is chosen by SDK level, from 36 down to a base builder, and it
            // copies the root insets into the starting baseline.
            this.lastInsets = (version >= 36 ? new InsetsBuilderApi36(fromView) : version >= 35 ? new InsetsBuilderApi35(fromView) : version >= 34 ? new InsetsBuilderApi34(fromView) : version >= 31 ? new InsetsBuilderApi31(fromView) : version >= 30 ? new InsetsBuilderApi30(fromView) : version >= 29 ? new InsetsBuilderApi29(fromView) : new InsetsBuilderBase(fromView)).build();
        } else {
            this.lastInsets = null;
        }
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // Before the first layout nothing is animated; the insets only become the new baseline.
        if (!view.isLaidOut()) {
            this.lastInsets = InsetsCompat.fromWindowInsets(windowInsets, view);
            // Whenever this tag is set on the view, the insets are returned without calling the
            // view's own onApplyWindowInsets; every exit path repeats this check.
            if (view.getTag(R.id.tag_on_apply_window_listener) != null) {
                return windowInsets;
            }
            return view.onApplyWindowInsets(windowInsets);
        }
        InsetsCompat newInsetsCompat = InsetsCompat.fromWindowInsets(windowInsets, view);
        InsetsImpl newImpl = newInsetsCompat.impl;
        if (this.lastInsets == null) {
            WeakHashMap weakHashMap = ViewRegistry.weakViews;
            this.lastInsets = ViewInsetsReader.getRootInsets(view);
        }
        InsetsCompat previous = this.lastInsets;
        if (previous == null) {
            this.lastInsets = newInsetsCompat;
            if (view.getTag(R.id.tag_on_apply_window_listener) != null) {
                return windowInsets;
            }
            return view.onApplyWindowInsets(windowInsets);
        }
        InsetsCallback callback = InsetsAnimationImpl.findCallback(view);
        // If a callback has already dispatched exactly these insets, no new animation starts.
        if (callback != null && Objects.equals((InsetsCompat) callback.dispatchedInsets, newInsetsCompat)) {
            if (view.getTag(R.id.tag_on_apply_window_listener) != null) {
                return windowInsets;
            }
            return view.onApplyWindowInsets(windowInsets);
        }
        final int[] appearing = new int[1];
        final int[] disappearing = new int[1];
        InsetsCompat oldInsets = this.lastInsets;
        // Checks ten type bits, from 1 to 512. A type counts only if its sides moved in one
        // direction: for example, a bottom that goes from 0 to 300 marks it as appearing. A type
        // with one side growing and another shrinking sets both flags and is skipped.
        for (int mask = 1; mask <= 512; mask <<= 1) {
            InsetValues newSet = newImpl.getInsets(mask);
            InsetValues oldSet = oldInsets.impl.getInsets(mask);
            boolean increased = newSet.left > oldSet.left || newSet.top > oldSet.top || newSet.right > oldSet.right || newSet.bottom > oldSet.bottom;
            boolean decreased = !(newSet.left >= oldSet.left && newSet.top >= oldSet.top && newSet.right >= oldSet.right && newSet.bottom >= oldSet.bottom);
            if (increased != decreased) {
                if (increased) {
                    appearing[0] = mask | appearing[0];
                } else {
                    disappearing[0] = mask | disappearing[0];
                }
            }
        }
        int appearingMask = appearing[0];
        int disappearingMask = disappearing[0];
        int types = appearingMask | disappearingMask;
        if (types == 0) {
            this.lastInsets = newInsetsCompat;
            if (view.getTag(R.id.tag_on_apply_window_listener) != null) {
                return windowInsets;
            }
            return view.onApplyWindowInsets(windowInsets);
        }
        InsetsCompat oldInsets2 = this.lastInsets;
        Interpolator interpolator = null;
        // Bit 8 takes priority for choosing the interpolator, in the order appearing before
        // disappearing. Otherwise bits within 519 choose the system interpolators, and any other
        // types leave the interpolator null.
        if ((appearingMask & 8) != 0) {
            interpolator = InsetsAnimationImpl.showImeInterpolator;
        } else if ((disappearingMask & 8) != 0) {
            interpolator = InsetsAnimationImpl.hideImeInterpolator;
        } else if ((appearingMask & 519) != 0) {
            interpolator = InsetsAnimationImpl.showSystemInterpolator;
        } else if ((disappearingMask & 519) != 0) {
            interpolator = InsetsAnimationImpl.hideSystemInterpolator;
        }
        // 160 ms if any changed type includes bit 8, otherwise 250 ms.
        long duration = (types & 8) != 0 ? 160L : 250L;
        InsetsAnimation animation = new InsetsAnimation(types, interpolator, duration);
        animation.impl.setFraction(0.0f);
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(animation.impl.getDurationMillis());
        InsetValues startInsets = newImpl.getInsets(types);
        InsetValues endInsets = oldInsets2.impl.getInsets(types);
        // The bounds take the smaller and larger value of each side across the old and new insets:
        // for example, bottoms of 0 and 300 give a lower bound of 0 and an upper bound of 300.
        int startB = Math.min(startInsets.left, endInsets.left);
        int startT = Math.min(startInsets.top, endInsets.top);
        int startR = Math.min(startInsets.right, endInsets.right);
        int startBo = Math.min(startInsets.bottom, endInsets.bottom);
        int endB = Math.max(startInsets.left, endInsets.left);
        int endT = Math.max(startInsets.top, endInsets.top);
        int endR = Math.max(startInsets.right, endInsets.right);
        int endBo = Math.max(startInsets.bottom, endInsets.bottom);
        final BoundsPair bounds = new BoundsPair(InsetValues.of(startB, startT, startR, startBo), InsetValues.of(endB, endT, endR, endBo), (byte) 9);
        InsetsAnimationImpl.dispatchOnPrepare(view, animation, newInsetsCompat, false);
        anim.addUpdateListener(new InsetsUpdateListener(animation, newInsetsCompat, oldInsets2, types, view));
        anim.addListener(new AnimationEndListener(animation, view, (byte) 5));
        // The animation starts on the next pre-draw pass rather than immediately, after the
        // prepare callback has already run.
        PreDrawRunner.add(view, new AnimationStarter(view, animation, bounds, anim, (byte) 1, false));
        this.lastInsets = newInsetsCompat;
        if (view.getTag(R.id.tag_on_apply_window_listener) != null) {
            return windowInsets;
        }
        return view.onApplyWindowInsets(windowInsets);
    }
}
