/*
 * Lets the user pick one drawable for all ten digit keys of the keypad passcode screen and saves
 * it under "set_keypad_shape". A horizontal list built from AppConfig.shapePatterns feeds the
 * adapter, and each tap saves the id and repaints every key at once through setButtonBackground.
 * The edit and shape-done buttons swap the edit panel and the shape panel. The done button opens
 * PasswordKeypadActivity and finishes this activity.
 */
package com.privolor.photo.lock.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;

public class DesignKeypadPasswordActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The ten digit keys act as a preview and always share one background, set together by
     * setButtonBackground.
     */
    private TextView oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton, nineButton, zeroButton;
    ImageView backButton, doneButton, shapeDoneButton, editButton;
    RelativeLayout shapeLayout, editLayout;
    private RecyclerView shapeRecycler;

    /**
     * All ten keys must already be looked up; it is called from onCreate after the lookups and
     * from the adapter's tap handler.
     */
    private void setButtonBackground(int resBackground) {
        oneButton.setBackgroundResource(resBackground);
        twoButton.setBackgroundResource(resBackground);
        threeButton.setBackgroundResource(resBackground);
        fourButton.setBackgroundResource(resBackground);
        fiveButton.setBackgroundResource(resBackground);
        sixButton.setBackgroundResource(resBackground);
        sevenButton.setBackgroundResource(resBackground);
        eightButton.setBackgroundResource(resBackground);
        nineButton.setBackgroundResource(resBackground);
        zeroButton.setBackgroundResource(resBackground);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_keypad_password);

        // Any exception during setup is caught here and dropped, so setup stops at the failing
        // step without leaving the activity.
        try {
            this.oneButton = (TextView) findViewById(R.id.keypad_one_button);
            this.twoButton = (TextView) findViewById(R.id.keypad_two_button);
            this.threeButton = (TextView) findViewById(R.id.keypad_three_button);
            this.fourButton = (TextView) findViewById(R.id.keypad_four_button);
            this.fiveButton = (TextView) findViewById(R.id.keypad_five_button);
            this.sixButton = (TextView) findViewById(R.id.keypad_six_button);
            this.sevenButton = (TextView) findViewById(R.id.keypad_seven_button);
            this.eightButton = (TextView) findViewById(R.id.keypad_eight_button);
            this.nineButton = (TextView) findViewById(R.id.keypad_nine_button);
            this.zeroButton = (TextView) findViewById(R.id.keypad_zero_button);
            backButton = (ImageView) findViewById(R.id.imgBack);
            doneButton = (ImageView) findViewById(R.id.imgKeypadDone);
            shapeRecycler = (RecyclerView) findViewById(R.id.rcyviewKeypadShape);
            editButton = (ImageView) findViewById(R.id.imgKeypadEdit);
            shapeDoneButton = (ImageView) findViewById(R.id.imgKeypadShapeDone);
            shapeLayout = (RelativeLayout) findViewById(R.id.relViewKeypadShape);
            editLayout = (RelativeLayout) findViewById(R.id.relViewKeypadEdit);


            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

            shapeRecycler.setLayoutManager(layoutManager);
            // The adapter gets AppConfig.shapePatterns, and its tap handler reads the same array
            // by position, so row count and indexing agree.
            DesignKeypadShapeAdapter themeAdapter = new DesignKeypadShapeAdapter(this, AppConfig.shapePatterns);
            shapeRecycler.setAdapter(themeAdapter);

            // This listener and the edit listener below swap the shape and edit panels, so only
            // one is visible after either tap.
            shapeDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shapeLayout.setVisibility(View.GONE);
                    editLayout.setVisibility(View.VISIBLE);
                }
            });
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shapeLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.GONE);
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            // No condition is checked before leaving; finish removes this screen so back from the
            // keypad screen does not return here.
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), PasswordKeypadActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finish();
                }
            });

            // Each digit tap is delivered to this activity's own onClick.
            this.oneButton.setOnClickListener(this);
            this.twoButton.setOnClickListener(this);
            this.threeButton.setOnClickListener(this);
            this.fourButton.setOnClickListener(this);
            this.fiveButton.setOnClickListener(this);
            this.sixButton.setOnClickListener(this);
            this.sevenButton.setOnClickListener(this);
            this.eightButton.setOnClickListener(this);
            this.nineButton.setOnClickListener(this);
            this.zeroButton.setOnClickListener(this);
            // The starting shape comes from "set_keypad_shape", which the shape adapter also
            // writes. The default is shape_pattern_1_ori when nothing has been saved or the saved
            // id, from another build, names no drawable.
            try {
                setButtonBackground(PrefUtil.getValue(getApplicationContext(), "set_keypad_shape", R.drawable.shape_pattern_1_ori));
            } catch (Resources.NotFoundException e) {
                setButtonBackground(R.drawable.shape_pattern_1_ori);
            }
        } catch (Exception ex) {
        }
    }

    public class DesignKeypadShapeAdapter extends RecyclerView.Adapter<DesignKeypadShapeAdapter.DesignKeypadShapeViewHolder> {
        private Context context;
        private Integer[] shapeIds;

        public DesignKeypadShapeAdapter(Context context, Integer[] shapeIds) {
            this.context = context;
            this.shapeIds = shapeIds;
        }

        @Override
        public int getItemCount() {
            return shapeIds.length;
        }

        @Override
        public DesignKeypadShapeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(DesignKeypadShapeViewHolder viewHolder, int position) {
            bindShape(viewHolder, position);
        }

        /**
         * A tap saves the chosen id for the next visit and applies it right away, so the preview
         * and the stored value match.
         */
        public void bindShape(DesignKeypadShapeViewHolder holder, final int position) {
            holder.shapeImage.setImageResource(AppConfig.shapePatterns[position]);
            holder.shapeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefUtil.putValue(getApplicationContext(), "set_keypad_shape", AppConfig.shapePatterns[position].intValue());
                    setButtonBackground(AppConfig.shapePatterns[position].intValue());

                }
            });

        }

        /**
         * Rows use the same row layout as the photo-grid shape list, inflated without attaching to
         * the parent, which RecyclerView does itself.
         */
        public DesignKeypadShapeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_pattern_shape_recycleview,
                    parent, false);
            DesignKeypadShapeViewHolder viewHolder = new DesignKeypadShapeViewHolder(view);

            return viewHolder;
        }

        public class DesignKeypadShapeViewHolder extends RecyclerView.ViewHolder {
            public ImageView shapeImage;

            public DesignKeypadShapeViewHolder(View itemView) {
                super(itemView);
                shapeImage = (ImageView) itemView.findViewById(R.id.imgViewPatternShape);
            }
        }
    }
}
