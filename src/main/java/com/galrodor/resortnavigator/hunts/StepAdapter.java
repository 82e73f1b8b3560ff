/*
 * Binds a hunt's steps to list rows, using each step's submission from submissionMap (keyed by
 * step key) to show completion photos, grading marks, given answers and red titles for required
 * steps left empty. For ordered hunts outside grading, rows for incomplete steps are collapsed to
 * zero height except the first one bound, which stays visible as the next step. This relies on the
 * mutable nextStep flag, which carries across binds and is reset at the last position. Outside
 * grading, tapping a row passes its position, hunt and submission to StepList.openActivity.
 * Setting submitted to true and rebinding marks empty required steps in red.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.Step;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The adapter for the RecyclerView
 */
public class StepAdapter extends RecyclerView.Adapter<StepAdapter.MyHolder> {
    /**
     * The same list as hunt.getSteps(), taken once in the constructor, so positions index into it
     * directly.
     */
    private final List<Step> steps;
    private final Hunt hunt;
    private final Activity mContext;
    private final int backgroundColor;
    private final TreeMap<String, HuntSubmission> submissionMap;
    private final Boolean isGrading;
    private final boolean isHistory;
    private final String huntCurrentKey;
    /**
     * True while the first incomplete step of an ordered hunt has not been shown yet in the
     * current pass over the rows.
     */
    private Boolean nextStep;
    protected boolean submitted = false;

    /**
     * Icon for each step type; for a type not in the map, a recycled row keeps whatever icon it
     * showed before.
     */
    private static final Map<String, Integer> imageMap = new HashMap<>();
    static {
        imageMap.put("photo", R.drawable.baseline_photo_camera_white_36);
        imageMap.put("answer", R.drawable.baseline_question_answer_white_36);
        imageMap.put("qrscan", R.drawable.ic_qrcode_scan_white_36dp);
        imageMap.put("multiple_choice_single", R.drawable.baseline_list_white_36);
        imageMap.put("multiple_choice_multiple", R.drawable.baseline_list_white_36);
        imageMap.put("golf", R.drawable.golf_course_opsz48);
    }





    // the constructor
    StepAdapter(Activity context, Hunt hunt, TreeMap<String, HuntSubmission> submissionMap, int backgroundColor, boolean isGrading, String huntCurrentKey, boolean isHistory) {
        this.steps = hunt.getSteps();
        this.hunt = hunt;
        mContext = context;
        this.submissionMap = submissionMap;
        // Only play mode starts ready to reveal a next step; grading shows every row anyway.
        this.nextStep = !isGrading;
        this.backgroundColor = backgroundColor;
        this.isGrading = isGrading;
        this.huntCurrentKey = huntCurrentKey;
        this.isHistory = isHistory;
    }

    // create new views (invoked by the layout manager)
    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_hunt, parent, false);

        MyHolder vh = new MyHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        final Step step = steps.get(position);

        HuntSubmission huntSubmission = null;
        // A null map is allowed and makes every step count as having no submission.
        if(submissionMap != null)
            huntSubmission = submissionMap.get(step.getKey());

        holder.huntItemRelativeLayout.setBackgroundColor(backgroundColor);

        // Unordered hunts show every step; ordered hunts show a step outright only once its
        // submission is completed.
        boolean show = !hunt.getOrdered() || (huntSubmission != null && huntSubmission.getCompleted());
        // For example, in an ordered hunt with A completed and B and C incomplete, binding in
        // order shows A, shows B (which clears nextStep), and collapses C.
        if(!show && !nextStep && !isGrading) {
            // hide left over space
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(android.R.attr.width, 0);
            // Zero height hides the row while keeping its position, so getItemCount and positions
            // stay unchanged.
            holder.view.setLayoutParams(layoutParams);
        } else {
            // A row collapsed on an earlier bind gets its height back.
            holder.view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The first incomplete step shown uses up the reveal, so later incomplete steps in the
            // same pass collapse.
            if(!show)
                nextStep = false;

            // A trailing asterisk marks required steps.
            String title = step.getTitle() + (step.isRequired() ? " *" : "");
            holder.titleTextView.setText(title);
            holder.titleTextView.setTextColor(Color.WHITE);
            // Optional parts are hidden on every bind because rows are recycled, and only a
            // completed submission turns them back on.
            holder.categoryTimeTextView.setVisibility(View.GONE);
            holder.listingRightTextView.setVisibility(View.GONE);
            holder.photoDraweeView.setVisibility(View.GONE);
            holder.loaderLayout.setVisibility(View.GONE);
            if(imageMap.get(step.getType())!= null)
                holder.leftImageView.setImageResource(imageMap.get(step.getType()));
            // A white multiply tint leaves the white icons unchanged, and it undoes the green or
            // red tint a recycled row may carry.
            holder.leftImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            if(huntSubmission != null && huntSubmission.getCompleted()) {
                if(huntSubmission.getDrawable() != null) {
                    holder.loaderLayout.setVisibility(View.VISIBLE);
                    holder.photoDraweeView.setVisibility(View.VISIBLE);
                    ResortNavigatorUtils.insertDrawable(huntSubmission.getDrawable(), holder.photoDraweeView);
                }
                // A negative score means the step is not graded yet; 1 shows a green check, and
                // any other non-negative value shows a red cross.
                if(huntSubmission.getScored() >= 0) {
                    holder.leftImageView.setVisibility(View.VISIBLE);
                    if(huntSubmission.getScored() == 1) {
                        holder.leftImageView.setImageResource(R.drawable.baseline_check_white_36);
                        holder.leftImageView.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    }
                    else {
                        holder.leftImageView.setImageResource(R.drawable.baseline_close_white_36);
                        holder.leftImageView.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                    }
                }

                if(huntSubmission.getAnswer() != null && !huntSubmission.getAnswer().equals("")) {
                    holder.listingRightTextView.setText("Answer:\n" + huntSubmission.getAnswer());
                    holder.listingRightTextView.setVisibility(View.VISIBLE);
                    // When grading, the expected answer is shown under the title, and the title
                    // drops its vertical centering to make room for it.
                    if(isGrading) {
                        holder.categoryTimeTextView.setText("Correct Answer: " + step.getAnswer());
                        holder.categoryTimeTextView.setVisibility(View.VISIBLE);
                        ((RelativeLayout.LayoutParams)holder.titleTextView.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
                    }
                }
            }

            // The title turns red once submitted is set, for a required step that has no
            // submission, or that has no answer and is not completed.
            if(step.isRequired() && submitted && (huntSubmission == null || (TextUtils.isEmpty(huntSubmission.getAnswer()) && !huntSubmission.getCompleted()))) {
                holder.titleTextView.setTextColor(Color.RED);
            }


            // The position is read when the row is tapped, and the submission is looked up from
            // the map at that moment.
            if(!isGrading)
                holder.huntBackgroundRelativeLayout.setOnClickListener(v -> StepList.openActivity(holder.getBindingAdapterPosition(), hunt, mContext, submissionMap.get(step.getKey()), huntCurrentKey, isHistory));
        }
        // Binding the last position re-arms nextStep for the next pass over the rows.
        if(steps.size() - 1 == position) {
            nextStep = true;
        }
    }




    @Override
    public int getItemCount() {
        // Counts every step, collapsed rows included.
        return steps.size();
    }

    // provide a reference to the type of views that you are using (custom ViewHolder)
    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView categoryTimeTextView;
        public View view;
        RelativeLayout huntBackgroundRelativeLayout;
        RelativeLayout huntItemRelativeLayout;
        ImageView leftImageView;
        TextView listingRightTextView;
        SimpleDraweeView photoDraweeView;
        RelativeLayout loaderLayout;

        /**
         * Looks up the child views once per holder so that binds reuse them.
         */
        public MyHolder(View view) {
            super(view);
            this.view = view;
            titleTextView = view.findViewById(R.id.list_title);
            categoryTimeTextView = view.findViewById(R.id.list_category);
            huntBackgroundRelativeLayout = view.findViewById(R.id.hunt_background);
            huntItemRelativeLayout = view.findViewById(R.id.hunt_item);
            leftImageView = view.findViewById(R.id.left_image);
            listingRightTextView = view.findViewById(R.id.listing_right_text);
            photoDraweeView = view.findViewById(R.id.photo);
            loaderLayout = view.findViewById(R.id.loadingPanel);
        }
    }
}
