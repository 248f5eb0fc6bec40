/*
 * Manages one row of the calculator display: a label, a result view and a single-line input view
 * inside a LinearLayout container. expand and collapse restyle the views and change the
 * container's layout weight, either at once or through an ObjectAnimator that drives
 * AnimationWrapper.setWeight. The shared flags expanded, canChange and animating decide whether a
 * call may run. setResultText sizes the result text for the current state, and the animation
 * callbacks call it again when they finish.
 */
package com.syberen.calc;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DisplayRow {
    private LinearLayout container;
    /**
     * The label is restyled by expand and collapse, the value view shows the result and is
     * refitted by setResultText, and the input view is one scrolling line that collapse hides by
     * giving it zero height.
     */
    private TextView labelView, valueView, inputView;
    /**
     * Target object for the weight ObjectAnimator; its setWeight pushes each animated value into
     * the container's layout params.
     */
    private AnimationWrapper weightHolder;

    /**
     * expand sets expanded before its animation ends; collapse clears it at once. canChange starts
     * true and every expand or collapse clears it, so after that the guards depend only on
     * expanded. animating is true between an animation's start callback and its end or cancel
     * callback.
     */
    private boolean expanded, canChange, animating;
    /**
     * Layout weight last given to the container: 1 when collapsed, 0.5 when expanded, and in
     * between while animating; it is the start value of the next animation.
     */
    private float weight;

    /**
     * Creates a DisplayRow object for the given number row
     *
     * @param container The container of the row
     * @param labelView The label of the row
     * @param valueView The value text view of the row
     */
    public DisplayRow(LinearLayout container, TextView labelView, TextView valueView, TextView inputView) {
        this.container = container;
        this.labelView = labelView;
        this.valueView = valueView;
        this.inputView = inputView;
        // The input stays on one line that scrolls sideways, which setInputText relies on when it
        // scrolls to the end.
        inputView.setSingleLine(true);
        inputView.setHorizontalScrollBarEnabled(true);
        inputView.setMovementMethod(new ScrollingMovementMethod());
        // Two lines leave room for results that hold a newline, whose second line setResultText
        // fits to the width.
        this.valueView.setLines(2);
        this.valueView.setHorizontallyScrolling(true);
        this.weightHolder = new AnimationWrapper();

        this.expanded = false;
        this.canChange = true;
        this.weight = 1;
    }

    public void reset() {

    }

    /**
     * Updates the color of this row
     */
    public void updateColor() {
        // Re-applies the colors held in CalcState, keeping the accent color on an expanded row's
        // label.
        if (expanded) {
            labelView.setTextColor(CalcState.accentColor);
        } else {
            labelView.setTextColor(CalcState.textColor);
        }
    }

    public void setInputText(String input) {
        // Input of 1000 or more characters is cut to its last 1000 with an ellipsis prefix, so
        // 1500 characters show as "... " plus characters 500 to 1499.
        if (input.length() < 1000) {
            inputView.setText(input);
        } else {
            inputView.setText("... " + input.substring(input.length() - 1000, input.length()));
        }

        // Scrolls one pixel at a time until the view cannot move further right, so the end of the
        // input stays in view.
        while (inputView.canScrollHorizontally(1)) {
            inputView.scrollBy(1, 0);
        }
    }

    /**
     * Expands this row
     *
     * @param animate Whether to animate the change or not
     */
    public void expand(boolean animate) {
        // Runs when the row is collapsed, or on the first call after construction while canChange
        // is still set; a call made during a running animation does nothing.
        if ((!expanded) || canChange) {
            if (!animating) {
                canChange = false;
                // Animates the weight from its current value to 0.5 through
                // AnimationWrapper.setWeight, which the "weight" property name selects.
                ObjectAnimator animator = ObjectAnimator.ofFloat(weightHolder, "weight", weight, .5f);
                AnimatorListener animateEnd = new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Text is hidden while the row resizes and shown again in the end or
                        // cancel callback.
                        valueView.setVisibility(View.INVISIBLE);
                        inputView.setVisibility(View.INVISIBLE);
                        animating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        inputView.setVisibility(View.VISIBLE);
                        valueView.setVisibility(View.VISIBLE);
                        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        valueView.setPadding(0,0,10,0);
                        valueView.setTextIsSelectable(true);
                        // Pins the final weight and stores it in the weight field in the same
                        // expression.
                        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight = .5f));
                        if ((valueView.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                            valueView.setTextSize(72);
                        else
                            valueView.setTextSize(48);
                        // Refits the result once the row has its expanded size, since the shrink
                        // loop measures against the view's current width.
                        setResultText(valueView.getText().toString());
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        inputView.setVisibility(View.VISIBLE);
                        valueView.setVisibility(View.VISIBLE);
                        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        valueView.setPadding(0,0,10,0);
                        valueView.setTextIsSelectable(true);
                        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight = .5f));
                        if ((valueView.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                            valueView.setTextSize(72);
                        else
                            valueView.setTextSize(48);
                        setResultText(valueView.getText().toString());
                        animating = false;
                    }
                };
                animator.addListener(animateEnd);
                if (animate) {
                    animator.setDuration(300);
                    animator.start();
                } else {
                    // Without animation a 1 ms run is used, so the end callback still applies the
                    // final layout and text sizing.
                    animator.setDuration(1);
                    animator.start();
                }
                // Label styling is applied right away, not when the animation ends.
                labelView.setTextColor(CalcState.accentColor);
                labelView.setTypeface(null, Typeface.BOLD);
                if ((valueView.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    labelView.setTextSize(30);
                else
                    labelView.setTextSize(18);
                // Gives the input view a share of the row's height with weight 4.
                inputView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 4));
                expanded = true;
            }
        }
    }

    /**
     * Returns the LinearLayout object that should be given weight
     *
     * @return the LinearLayout container
     */
    public LinearLayout getContainer() {
        return this.container;
    }

    /**
     * Picks a base size in sp from screen size and state (72 or 26 on extra large screens, 48 or
     * 14 otherwise); only an expanded row is then shrunk.
     */
    public void setResultText(String text) {
        if ((valueView.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (expanded)
                valueView.setTextSize(72);
            else
                valueView.setTextSize(26);
        } else {
            if (expanded)
                valueView.setTextSize(48);
            else
                valueView.setTextSize(14);
        }
        // While expanded, shrink the text until the shown line fits the view's width
        while (true) {
            // For two-line text only the second line is fitted, otherwise the whole text. Each
            // pass cuts the size to 80% of its pixel size, so 96 px becomes 76.8 px and then 61.44
            // px, until ellipsizing at the view's width leaves the line unchanged.
            if (text.contains("\n")) {
                CharSequence ellipsized = TextUtils.ellipsize(text.split("\n")[1], valueView.getPaint(), valueView.getWidth(), TextUtils.TruncateAt.END);
                if (!text.split("\n")[1].equals(ellipsized) && expanded) {
                    float newSize = 0.8f * valueView.getTextSize();
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                    continue;
                }
            } else {
                CharSequence ellipsized = TextUtils.ellipsize(text.split("\n")[0], valueView.getPaint(), valueView.getWidth(), TextUtils.TruncateAt.END);
                if (!text.split("\n")[0].equals(ellipsized) && expanded) {
                    float newSize = 0.8f * valueView.getTextSize();
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                    continue;
                }
            }
            break;
        }
        // The loop measures the string passed in, so the view's text is replaced only after
        // sizing.
        valueView.setText(text);
    }

    /**
     * Collapses this row
     *
     * @param animate Whether to animate the change or not
     */
    public void collapse(boolean animate) {
        // Mirrors expand: runs when the row is expanded or on the first call, and never while
        // animating.
        if (expanded || canChange) {
            if (!animating) {
                canChange = false;
                if (animate) {
                    // Animates the weight from its current value back to 1; the end and cancel
                    // callbacks pin weight 1 and refit the text.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(weightHolder, "weight", weight, 1);
                    AnimatorListener animateEnd = new AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight = 1));
                            expanded = false;
                            setResultText(valueView.getText().toString());
                            animating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight = 1));
                            expanded = false;
                            setResultText(valueView.getText().toString());
                            animating = false;
                        }
                    };
                    animator.addListener(animateEnd);
                    animator.setDuration(300);
                    animator.start();
                } else {
                    // Without animation the weight jumps to 1 at once, and no callbacks run.
                    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight = 1));
                    expanded = false;
                }
                // Label and value styling change immediately, before any animation finishes.
                labelView.setTextColor(CalcState.textColor);
                labelView.setTypeface(null, Typeface.NORMAL);
                valueView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                valueView.setPadding(10,0,0,0);
                valueView.setTextIsSelectable(false);
                if ((valueView.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    labelView.setTextSize(26);
                    valueView.setTextSize(26);
                } else {
                    labelView.setTextSize(14);
                    valueView.setTextSize(14);
                }
                // Zero height with no weight hides the input line while the row is collapsed.
                inputView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                // Cleared before the refit below, so setResultText uses the collapsed sizes and
                // skips the shrink loop.
                expanded = false;
                setResultText(valueView.getText().toString());
            }
        }
    }

    /**
     * Gets the state of this row
     *
     * @return whether this row is expanded or not
     */
    public boolean isExpanded() {
        return expanded;
    }

    public boolean isAnimating() {
        return animating;
    }

    private class AnimationWrapper {
        @Keep
        void setWeight(float weight) {
            // Each frame writes the animated weight to the container and to DisplayRow.weight, so
            // a later animation starts from wherever this one stopped.
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, DisplayRow.this.weight = weight));
        }
    }
}
