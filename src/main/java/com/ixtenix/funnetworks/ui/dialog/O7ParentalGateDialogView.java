/*
 * Shows a parental gate inside a dialog: two or three randomly chosen numbers are displayed, and
 * the user must tap digit buttons to enter them in the same order. Inflation binds the child views
 * and applies custom fonts. init then sizes the number arrays, picks the targets and attaches
 * touch listeners. Each button release calls numberPressed, which fills the input slots left to
 * right. Once the last slot is filled, the clear and close controls are disabled, the answer is
 * checked, and after a short delay the input-finished listener receives the dialog and the
 * outcome, which callers can also read through getPassed and getExitReason.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Util;

import java.util.Random;

public class O7ParentalGateDialogView extends RelativeLayout implements O7DialogInterface {
    public interface OnInputFinishedListener {
        /**
         * Called with dialog and passed state, when input has finished.
         *
         * @param dialog
         * @param passed
         */
        void onInputFinished(Dialog dialog, boolean passed);
    }

    public interface OnCloseButtonListener {
        /**
         * Called when dialogs close button is pressed.
         *
         * @param dialog
         */
        void onCloseButton(Dialog dialog);
    }

    /**
     * Delay between filling the last slot and notifying the input-finished listener, so the final
     * digit stays on screen for half a second.
     */
    private static final int DIALOG_CLOSE_TIMEOUT_MS = 500;
    private static final int DEFAULT_NUMBER_OF_INPUTS = 3;
    /**
     * Static, so every instance shares it and it holds the count from the most recent init call;
     * the layout, the random picks and the completion check all branch on it being 2 or 3.
     */
    private static int NUM_OF_SHOW_NUMBERS;
    /**
     * Exclusive bound for the random picks, so each shown value falls in 0..5; the
     * dialog_parental_numbers array therefore needs at least six entries.
     */
    private static final int NUM_OF_INPUT_NUMBERS = 6;
    private Typeface semiBoldTypeface;
    private Typeface extraBoldTypeface;
    private Typeface customFont;
    private Dialog dialog;
    private boolean initialised = false;
    private LinearLayout mainLayout;
    private TextView title;
    private TextView message;
    private TextView numberShowFirst;
    private TextView numberShowSecond;
    private TextView numberShowThird;
    private TextView numberInputFirst;
    private TextView numberInputSecond;
    private TextView numberInputThird;
    private ImageView numberInputClear;
    private ViewGroup buttonsLayout1;
    private ViewGroup buttonsLayout2;
    private ImageView buttonClose;
    private int[] shownNumbers;
    private int[] inputNumbers;
    private OnInputFinishedListener onInputFinishedListener;
    private OnCloseButtonListener onCloseButtonListener;
    /**
     * Stays null until the last slot is filled, which lets getPassed tell "not answered yet" apart
     * from a pass or a fail.
     */
    private Boolean passed = null;
    /**
     * Stays empty until the delayed completion callback or dismiss writes it; dismiss writes only
     * while it is still empty.
     */
    private String exitReason = ""; // correct or incorrect when exit via complete button

    public O7ParentalGateDialogView(Context context) {
        super(context);
    }

    public O7ParentalGateDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7ParentalGateDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (LinearLayout) findViewById(R.id.o7DialogMainLayout);

        title = (TextView) findViewById(R.id.o7DialogParentalTitle);
        message = (TextView) findViewById(R.id.O7DialogParentalMessageTextView);

        numberShowFirst = (TextView) findViewById(R.id.o7DialogParentNumberShowFirst);
        numberShowSecond = (TextView) findViewById(R.id.o7DialogParentNumberShowSecond);
        numberShowThird = (TextView) findViewById(R.id.o7DialogParentNumberShowThird);

        numberInputFirst = (TextView) findViewById(R.id.o7DialogParentNumberInputFirst);
        numberInputSecond = (TextView) findViewById(R.id.o7DialogParentNumberInputSecond);
        numberInputThird = (TextView) findViewById(R.id.o7DialogParentNumberInputThird);
        numberInputClear = (ImageView) findViewById(R.id.o7DialogParentNumberInputClear);

        buttonsLayout1 = (ViewGroup) findViewById(R.id.o7DialogParentButtonsLayout1);
        buttonsLayout2 = (ViewGroup) findViewById(R.id.o7DialogParentButtonsLayout2);

        buttonClose = (ImageView) findViewById(R.id.o7DialogButtonClose);

        // In the layout editor, clearing and font loading are skipped, so all three typefaces stay
        // null and the styling below does nothing.
        if (!isInEditMode()) {
            clearInputNumbers();

            semiBoldTypeface = Util.loadCustomFont(getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());
            extraBoldTypeface = Util.loadCustomFont(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
            customFont = Util.loadCustomFont(getContext().getString(R.string.O7DialogPathToCustomFont), getContext().getAssets());
        }

        // The custom font goes on the title first, but the extra-bold block overwrites it whenever
        // that typeface loaded, so extra-bold wins.
        if (customFont != null) {
            title.setTypeface(customFont);
        }

        // Use custom typefaces.
        if (extraBoldTypeface != null) {
            title.setTypeface(extraBoldTypeface);
            title.setText(title.getText().toString().toUpperCase());

            message.setTypeface(semiBoldTypeface);

            numberShowFirst.setTypeface(extraBoldTypeface);
            numberShowSecond.setTypeface(extraBoldTypeface);
            numberShowThird.setTypeface(extraBoldTypeface);

            numberInputFirst.setTypeface(extraBoldTypeface);
            numberInputSecond.setTypeface(extraBoldTypeface);
            numberInputThird.setTypeface(extraBoldTypeface);

            ((Button) findViewById(R.id.O7DialogParentalButton0)).setTypeface(extraBoldTypeface);
            ((Button) findViewById(R.id.O7DialogParentalButton1)).setTypeface(extraBoldTypeface);
            ((Button) findViewById(R.id.O7DialogParentalButton2)).setTypeface(extraBoldTypeface);
            ((Button) findViewById(R.id.O7DialogParentalButton3)).setTypeface(extraBoldTypeface);
            ((Button) findViewById(R.id.O7DialogParentalButton4)).setTypeface(extraBoldTypeface);
            ((Button) findViewById(R.id.O7DialogParentalButton5)).setTypeface(extraBoldTypeface);

            // Match the main layout width to its background image.
            ViewGroup.LayoutParams lp = mainLayout.getLayoutParams();
            // Sets the width to the background's intrinsic size in pixels; this needs the main
            // layout to have a background drawable.
            lp.width = mainLayout.getBackground().getIntrinsicWidth();
            mainLayout.setLayoutParams(lp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Don't set the width to image width, if it already has a background.
        if (getBackground() == null) {
            // With no background of its own, the width is capped at the main layout's background
            // width; for example, a parent offering 1080 px with a 600 px image measures at most
            // 600 px.
            int widthMode = MeasureSpec.AT_MOST;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mainLayout.getBackground().getIntrinsicWidth(), widthMode);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * If the delayed completion has not yet run, dismissing leaves the reason as "force-close" and
     * clears dialog, so the pending callback sees null and never notifies.
     */
    public void dismiss() {
        if (TextUtils.isEmpty(exitReason)) {
            exitReason = "force-close";
        }
        dialog = null;
    }

    @Override
    public void cancel() {
        /* Nothing to do here. */
    }

    @Override
    public View getDialogView() {
        return this;
    }

    public void init(Dialog dialog) {
         init(dialog, DEFAULT_NUMBER_OF_INPUTS);
    }

    /**
     * Must run after inflation and before any input, because it allocates shownNumbers and
     * inputNumbers. resetShowNumbers reads indices 0 and 1, so numberOfInputs is expected to be 2
     * or 3.
     */
    public void init(Dialog dialog, int numberOfInputs) {
        this.dialog = dialog;
        NUM_OF_SHOW_NUMBERS = numberOfInputs;
        shownNumbers = new int[NUM_OF_SHOW_NUMBERS];
        inputNumbers = new int[NUM_OF_SHOW_NUMBERS];

        // With only 2 numbers, hide the third and adjust padding.
        if (NUM_OF_SHOW_NUMBERS == 2) {
            numberShowThird.setVisibility(View.GONE);
            numberInputThird.setVisibility(View.GONE);

            // In two-number mode, the second show and input views get right padding and the first
            // ones get left padding; each row takes its size from its own dimension, passed
            // through convertDpToPx.
            numberShowSecond.setPadding(0, 0, Util.convertDpToPx(getContext().getResources().getDisplayMetrics(),
                    getContext().getResources().getDimension(R.dimen.o7_dialog_two_number_parental_gate_show_number_padding)), 0);
            numberInputSecond.setPadding(0, 0, Util.convertDpToPx(getContext().getResources().getDisplayMetrics(),
                    getContext().getResources().getDimension(R.dimen.o7_dialog_two_number_parental_gate_input_number_padding)), 0);

            numberShowFirst.setPadding(Util.convertDpToPx(getContext().getResources().getDisplayMetrics(),
                    getContext().getResources().getDimension(R.dimen.o7_dialog_two_number_parental_gate_show_number_padding)), 0, 0, 0);
            numberInputFirst.setPadding(Util.convertDpToPx(getContext().getResources().getDisplayMetrics(),
                    getContext().getResources().getDimension(R.dimen.o7_dialog_two_number_parental_gate_input_number_padding)), 0, 0, 0);
        }

        resetShowNumbers();

        addButtonListeners(buttonsLayout1);
        addButtonListeners(buttonsLayout2);

        // The enabled check matters because numberPressed disables the clear control once input is
        // complete, so a late release can no longer wipe the slots.
        numberInputClear.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);

                if (v.isEnabled()) {
                    O7ParentalGateDialogView.this.clearInputNumbers();
                }
            }
        });

        buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);

                // Only fires while a listener and a dialog are both set; numberPressed clears the
                // listener and detaches this touch handler once the last digit is in.
                if (onCloseButtonListener != null && O7ParentalGateDialogView.this.dialog != null) {
                    onCloseButtonListener.onCloseButton(O7ParentalGateDialogView.this.dialog);
                }
            }
        });

        this.initialised = true;
    }

    @SuppressWarnings("deprecation")
    private void addButtonListeners(ViewGroup buttonsLayout) {
        // Non-Button children are skipped. Each button's background is replaced with a bitmap copy
        // of its current drawable before its release listener is attached.
        for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
            if (buttonsLayout.getChildAt(i) instanceof Button) {
                final Button button = (Button) buttonsLayout.getChildAt(i);
                Bitmap bitmap = Util.drawableToBitmap(button.getBackground());
                button.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                button.setOnTouchListener(new ButtonOnActionTouchListener() {
                    @Override
                    public void onRelease(View v, MotionEvent event) {
                        super.onRelease(v, event);

                        // The digit comes from the button's label, so each label must parse as an
                        // integer or parseInt throws.
                        String numberStr = ((Button) v).getText().toString();
                        numberPressed(Integer.parseInt(numberStr));
                    }
                });
            }
        }
    }

    private void resetShowNumbers() {
        Random rand = new Random();
        String[] numberStrings = getResources().getStringArray(R.array.dialog_parental_numbers);
        for (int i = 0; i < shownNumbers.length; i++) {
            // Repeats are allowed, for example 3, 3, 1.
            shownNumbers[i] = rand.nextInt(NUM_OF_INPUT_NUMBERS);
        }

        // Each value is used as an index into the string array, so the shown text comes from the
        // resource while the check compares the raw values.
        numberShowFirst.setText(numberStrings[shownNumbers[0]]);
        numberShowSecond.setText(numberStrings[shownNumbers[1]]);
        if(NUM_OF_SHOW_NUMBERS == 3) {
            numberShowThird.setText(numberStrings[shownNumbers[2]]);
        }
    }

    @SuppressWarnings("deprecation")
    private void clearInputNumbers() {
        // The clear control is hidden again until the next digit press makes it visible.
        numberInputClear.setVisibility(INVISIBLE);

        numberInputFirst.setText(null);
        numberInputSecond.setText(null);
        numberInputThird.setText(null);
    }

    @SuppressWarnings("deprecation")
    private void numberPressed(int number) {
        numberInputClear.setVisibility(VISIBLE);

        // Slots fill left to right. With three inputs, the first and second presses each fill a
        // slot and return, and the third press fills the last slot and falls through to the check.
        if (numberInputFirst.getText() == null || numberInputFirst.getText().equals("")) {
            inputNumbers[0] = number;
            numberInputFirst.setText(number+"");
            return;
        }
        if (numberInputSecond.getText() == null || numberInputSecond.getText().equals("")) {
            inputNumbers[1] = number;
            numberInputSecond.setText(number+"");

            // With two inputs there is no return here, so the second press goes on to the
            // completion steps; the third-slot branch below is skipped because the count is not 3.
            if(NUM_OF_SHOW_NUMBERS == 3) {
                return;
            }
        }
        if(NUM_OF_SHOW_NUMBERS == 3 && (numberInputThird.getText() == null || numberInputThird.getText().equals(""))) {
            inputNumbers[2] = number;
            numberInputThird.setText(number+"");
        }

        // From here on, input counts as complete: clearing is disabled and hidden, and the close
        // button loses its listener and touch handling so it cannot race the result.
        numberInputClear.setEnabled(false);

        numberInputClear.setVisibility(INVISIBLE);

        onCloseButtonListener = null;
        buttonClose.setClickable(false);
        buttonClose.setOnTouchListener(null);

        passed = true;
        // The &= keeps one mismatch from being undone; for example, shown [2,5,0] against input
        // [2,4,0] turns false at index 1 and stays false.
        for (int i = 0; i < shownNumbers.length; i++) {
            passed &= shownNumbers[i] == inputNumbers[i];
        }

        // Delay the close of the dialog.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the view's handler after the delay, and only if a listener is set and
                // dismiss has not cleared the dialog in the meantime.
                if (onInputFinishedListener != null && dialog != null) {
                    exitReason = passed ? "correct" : "incorrect";
                    onInputFinishedListener.onInputFinished(dialog, passed);
                }
            }
        }, DIALOG_CLOSE_TIMEOUT_MS);
    }

    public boolean isInitialised() {
        // Becomes true at the end of init, after the listeners are attached.
        return initialised;
    }

    public OnCloseButtonListener getOnCloseButtonListener() {
        return onCloseButtonListener;
    }

    public void setOnCloseButtonListener(OnCloseButtonListener onCloseButtonListener) {
        this.onCloseButtonListener = onCloseButtonListener;
    }

    public void setOnInputFinishedListener(OnInputFinishedListener onInputFinishedListener) {
        this.onInputFinishedListener = onInputFinishedListener;
    }

    /**
     *
     * @return null, true or false
     */
    public Boolean getPassed() {
        return passed;
    }

    /**
     *
     * @return correct, incorrect or force-close
     */
    public String getExitReason() {
        // Returns an empty string if neither completion nor dismiss has run yet.
        return exitReason;
    }
}
