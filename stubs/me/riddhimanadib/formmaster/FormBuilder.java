/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: shows a form's elements in a RecyclerView, one row of plain views made in code each.
 */
package me.riddhimanadib.formmaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stripe.android.view.CardInputWidget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.riddhimanadib.formmaster.listener.OnFormElementValueChangedListener;
import me.riddhimanadib.formmaster.listener.OnFormSubmitListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementImage;
import me.riddhimanadib.formmaster.model.FormElementPaymentStripe;
import me.riddhimanadib.formmaster.model.FormElementPickerDate;
import me.riddhimanadib.formmaster.model.FormElementPickerSingle;
import me.riddhimanadib.formmaster.model.FormElementPickerTime;
import me.riddhimanadib.formmaster.model.FormElementSignature;
import me.riddhimanadib.formmaster.model.FormElementStarRating;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementSwitch;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;
import me.riddhimanadib.formmaster.model.FormElementTextMultiLine;
import me.riddhimanadib.formmaster.model.FormElementTextNumber;
import me.riddhimanadib.formmaster.model.FormElementTextPhone;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormLabel;

/**
 * Shows the form elements added to it in the given RecyclerView, keeps each element's value as
 * the user edits it, and reports value changes and submit taps to its listeners. Elements are
 * found by their tags; untagged elements have the tag -1.
 */
public class FormBuilder {

    /** Request code the picture screen is started with; the screen's result comes back with it. */
    private static final int REQUEST_IMAGE = 5012;
    /** The app's picture screen, named so this package does not depend on the app's classes. */
    private static final String PICTURE_ACTIVITY = "com.galrodor.resortnavigator.activity.TakePictureActivity";

    private final Context mContext;
    private final List<BaseFormElement> mElements = new ArrayList<>();
    private final FormAdapter mAdapter = new FormAdapter();
    private final OnFormSubmitListener mSubmitListener;
    private OnFormElementValueChangedListener mValueChangedListener;

    public FormBuilder(Context context, RecyclerView recyclerView) {
        this(context, recyclerView, null, null);
    }

    public FormBuilder(Context context, RecyclerView recyclerView, OnFormSubmitListener submitListener) {
        this(context, recyclerView, null, submitListener);
    }

    public FormBuilder(Context context, RecyclerView recyclerView,
                       OnFormElementValueChangedListener valueChangedListener,
                       OnFormSubmitListener submitListener) {
        mContext = context;
        mValueChangedListener = valueChangedListener;
        mSubmitListener = submitListener;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(mAdapter);
    }

    public void addFormElement(BaseFormElement element) {
        mElements.add(element);
        mAdapter.notifyDataSetChanged();
    }

    public void addFormElements(List<BaseFormElement> elements) {
        mElements.addAll(elements);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The first element with this tag, or null when the form has none.
     */
    public BaseFormElement getFormElement(int tag) {
        for (BaseFormElement element : mElements) {
            if (element.getTag() == tag)
                return element;
        }
        return null;
    }

    /**
     * Removes the elements with this tag; a tag the form does not have changes nothing.
     */
    public void removeElementatTag(int tag) {
        if (mElements.removeIf(element -> element.getTag() == tag))
            mAdapter.notifyDataSetChanged();
    }

    /**
     * False while a required element has no value. A drawn signature counts as a value, as its
     * text value stays empty.
     */
    public boolean isValidForm() {
        for (BaseFormElement element : mElements) {
            boolean signed = element instanceof FormElementSignature
                    && ((FormElementSignature) element).getSigned();
            if (element.isRequired() && element.getValue().trim().isEmpty() && !signed)
                return false;
        }
        return true;
    }

    /**
     * Shows the rows again, for values that were set in code.
     */
    public void updateForm() {
        mAdapter.notifyDataSetChanged();
    }

    public void setOnFormElementValueChangedListener(OnFormElementValueChangedListener listener) {
        mValueChangedListener = listener;
    }

    private void changed(BaseFormElement element) {
        if (mValueChangedListener != null)
            mValueChangedListener.onValueChanged(element);
    }

    /**
     * Stores a value chosen in a dialog, shows it in the element's row, then reports it.
     */
    private void picked(BaseFormElement element, String value) {
        element.setValue(value);
        refresh(element);
        changed(element);
    }

    private void refresh(BaseFormElement element) {
        int position = mElements.indexOf(element);
        if (position >= 0)
            mAdapter.notifyItemChanged(position);
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Fills a row with the views of its element. The views are made anew at each bind, so no
     * listener of an earlier element stays on a reused row.
     */
    private void bindRow(LinearLayout row, BaseFormElement element) {
        row.removeAllViews();
        if (element instanceof FormHeader) {
            TextView header = addTitle(row, element);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextSize(18);
            return;
        }
        if (element instanceof FormLabel) {
            addTitle(row, element);
            return;
        }
        if (element instanceof FormElementSubmit) {
            Button button = new Button(mContext);
            button.setText(TextUtils.isEmpty(element.getTitle()) ? "Submit" : element.getTitle());
            button.setOnClickListener(v -> {
                if (mSubmitListener != null)
                    mSubmitListener.onSubmit((FormElementSubmit) element);
            });
            row.addView(button);
            return;
        }

        if (!TextUtils.isEmpty(element.getTitle()))
            addTitle(row, element);

        if (element instanceof FormElementSwitch) {
            FormElementSwitch switchElement = (FormElementSwitch) element;
            row.addView(switchLine(switchElement.getOnText(), switchElement.getOffText(),
                    switchElement.getIsTrue(), (button, checked) -> {
                        switchElement.setIsTrue(checked);
                        changed(switchElement);
                    }));
        } else if (element instanceof FormElementPickerSingle) {
            row.addView(pickerField(element, v -> pickOption((FormElementPickerSingle) element)));
        } else if (element instanceof FormElementPickerDate) {
            row.addView(pickerField(element, v -> pickDate((FormElementPickerDate) element)));
        } else if (element instanceof FormElementPickerTime) {
            row.addView(pickerField(element, v -> pickTime((FormElementPickerTime) element)));
        } else if (element instanceof FormElementStarRating) {
            row.addView(ratingBar(element), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (element instanceof FormElementSignature) {
            bindSignature(row, (FormElementSignature) element);
        } else if (element instanceof FormElementImage) {
            row.addView(imageView((FormElementImage) element),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));
        } else if (element instanceof FormElementPaymentStripe) {
            FormElementPaymentStripe payment = (FormElementPaymentStripe) element;
            // One widget per element, so what was typed into it survives a refresh.
            if (payment.getCard() == null)
                payment.setCard(new CardInputWidget(mContext));
            CardInputWidget card = payment.getCard();
            if (card.getParent() != null)
                ((ViewGroup) card.getParent()).removeView(card);
            row.addView(card);
        } else {
            row.addView(textField(element));
        }
    }

    private TextView addTitle(LinearLayout row, BaseFormElement element) {
        TextView title = new TextView(mContext);
        title.setText(element.getTitle());
        row.addView(title);
        return title;
    }

    /**
     * A text field of the element's kind that writes each edit into the element.
     */
    private EditText textField(BaseFormElement element) {
        EditText editText = new EditText(mContext);
        editText.setHint(element.getHint());
        editText.setText(element.getValue());
        if (element instanceof FormElementTextNumber) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (element instanceof FormElementTextEmail) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (element instanceof FormElementTextPhone) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (element instanceof FormElementTextMultiLine) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(3);
            editText.setGravity(Gravity.TOP | Gravity.START);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        editText.setEnabled(!element.isDisabled());
        // Added after setText, so showing the value is not reported as a change.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                element.setValue(s.toString());
                changed(element);
            }
        });
        return editText;
    }

    /**
     * A field that shows a picker's value (or hint) and opens the picker when tapped.
     */
    private EditText pickerField(BaseFormElement element, View.OnClickListener onClick) {
        EditText field = new EditText(mContext);
        field.setHint(element.getHint());
        field.setText(element.getValue());
        field.setFocusable(false);
        field.setEnabled(!element.isDisabled());
        field.setOnClickListener(onClick);
        return field;
    }

    private void pickOption(FormElementPickerSingle element) {
        String[] options = element.getOptions().toArray(new String[0]);
        new AlertDialog.Builder(mContext)
                .setTitle(element.getPickerTitle() != null ? element.getPickerTitle() : element.getTitle())
                .setItems(options, (dialog, which) -> picked(element, options[which]))
                .show();
    }

    private void pickDate(FormElementPickerDate element) {
        SimpleDateFormat format = new SimpleDateFormat(element.getDateFormat(), Locale.getDefault());
        Calendar calendar = startOf(format, element.getValue(), null);
        new DatePickerDialog(mContext, (view, year, month, day) -> {
            calendar.set(year, month, day);
            picked(element, format.format(calendar.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    private void pickTime(FormElementPickerTime element) {
        SimpleDateFormat format = new SimpleDateFormat(element.getTimeFormat(), Locale.getDefault());
        Calendar calendar = startOf(format, element.getValue(), element.getStartTime());
        new TimePickerDialog(mContext, (view, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            picked(element, format.format(calendar.getTime()));
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(mContext))
                .show();
    }

    /**
     * Where a picker opens: the element's value read with its format, else the start time when
     * given, else now.
     */
    private static Calendar startOf(SimpleDateFormat format, String value, Calendar start) {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(value)) {
            try {
                calendar.setTime(format.parse(value));
                return calendar;
            } catch (ParseException e) {
                // A value in another format opens the picker as if there were none.
            }
        }
        if (start != null)
            calendar.setTimeInMillis(start.getTimeInMillis());
        return calendar;
    }

    /**
     * The off text, a switch, and the on text, side by side.
     */
    private LinearLayout switchLine(String onText, String offText, boolean isOn,
                                    CompoundButton.OnCheckedChangeListener listener) {
        LinearLayout line = new LinearLayout(mContext);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView off = new TextView(mContext);
        off.setText(offText);
        Switch toggle = new Switch(mContext);
        toggle.setPadding(dp(8), 0, dp(8), 0);
        toggle.setChecked(isOn);
        // Set after setChecked, so showing the state is not reported as a change.
        toggle.setOnCheckedChangeListener(listener);
        TextView on = new TextView(mContext);
        on.setText(onText);
        line.addView(off);
        line.addView(toggle);
        line.addView(on);
        return line;
    }

    private RatingBar ratingBar(BaseFormElement element) {
        RatingBar ratingBar = new RatingBar(mContext);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        if (!TextUtils.isEmpty(element.getValue()))
            ratingBar.setRating(Float.parseFloat(element.getValue()));
        ratingBar.setOnRatingBarChangeListener((bar, stars, fromUser) -> {
            element.setValue(stars > 0 ? String.valueOf((int) stars) : "");
            changed(element);
        });
        return ratingBar;
    }

    /**
     * The mode switch, then a text field while typing or the drawing pad while signing.
     */
    private void bindSignature(LinearLayout row, FormElementSignature element) {
        row.addView(switchLine(element.getOnText(), element.getOffText(), element.isTyped(),
                (button, checked) -> {
                    element.setTyped(checked);
                    refresh(element);
                    changed(element);
                }));
        if (element.isTyped()) {
            row.addView(textField(element));
        } else {
            row.addView(new SignatureView(mContext, element, () -> changed(element)),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));
        }
    }

    /**
     * Shows the element's picture file; a tap opens the app's picture screen for it.
     */
    private ImageView imageView(FormElementImage element) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.LTGRAY);
        if (element.getImagePath() != null)
            imageView.setImageBitmap(BitmapFactory.decodeFile(element.getImagePath()));
        imageView.setOnClickListener(v -> takePicture(element));
        return imageView;
    }

    /**
     * Starts the picture screen for a result under request code 5012. It stores the picture at
     * firebaseStoragePath + fileName and returns "tag" and "imagePath", which the activity hands
     * back to the element with setValue, setImagePath and updateForm.
     */
    private void takePicture(FormElementImage element) {
        if (!(mContext instanceof Activity))
            return;
        Intent intent = new Intent();
        intent.setClassName(mContext, PICTURE_ACTIVITY);
        intent.putExtra("tag", element.getTag());
        intent.putExtra("title", element.getTitle());
        intent.putExtra("firebaseStoragePath", element.getPath());
        intent.putExtra("fileName", element.getFileName());
        intent.putExtra("phonePath", "forms");
        ((Activity) mContext).startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * One row per element, in the order they were added.
     */
    private class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindRow((LinearLayout) holder.itemView, mElements.get(position));
        }

        @Override
        public int getItemCount() {
            return mElements.size();
        }
    }

    /**
     * A white pad with a grey edge that draws the user's strokes into a Bitmap; the Bitmap becomes the element's
     * signature image when the first stroke starts, and an earlier drawing is drawn on further.
     */
    private static class SignatureView extends View {

        private final FormElementSignature mElement;
        private final Runnable mOnStroke;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mEdgePaint = new Paint();
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private float mLastX;
        private float mLastY;

        SignatureView(Context context, FormElementSignature element, Runnable onStroke) {
            super(context);
            mElement = element;
            mOnStroke = onStroke;
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(6);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            setBackgroundColor(Color.WHITE);
            mEdgePaint.setStyle(Paint.Style.STROKE);
            mEdgePaint.setStrokeWidth(4);
            mEdgePaint.setColor(Color.GRAY);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (w == 0 || h == 0)
                return;
            mBitmap = mElement.getSignatureImage();
            if (mBitmap == null) {
                // White, so the JPEG the form uploads shows dark strokes on white.
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mBitmap.eraseColor(Color.WHITE);
            }
            mCanvas = new Canvas(mBitmap);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mCanvas == null)
                return false;
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the list from scrolling while the user signs.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mElement.setSignatureImage(mBitmap);
                    mCanvas.drawPoint(x, y, mPaint);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mCanvas.drawLine(mLastX, mLastY, x, y, mPaint);
                    break;
                case MotionEvent.ACTION_UP:
                    mCanvas.drawLine(mLastX, mLastY, x, y, mPaint);
                    mOnStroke.run();
                    break;
            }
            mLastX = x;
            mLastY = y;
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null)
                canvas.drawBitmap(mBitmap, 0, 0, null);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mEdgePaint);
        }
    }
}
