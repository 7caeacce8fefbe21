/*
 * Lets the user pick the look of the pattern lock from a horizontal list of shape drawables.
 * Tapping one saves its normal and hover drawable ids to preferences and makes the Lock9View
 * preview reload them, so the change shows at once. The edit and shape-done buttons swap which of
 * two panels is visible. Done opens PasswordPatternActivity and finishes this screen, and back
 * slides out to the right.
 */
package com.privolor.photo.lock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.Lock9View;
import com.privolor.photo.lock.util.PrefUtil;

public class DesignPatternPasswordActivity extends AppCompatActivity {

    ImageView backImage, doneImage,  editImage, shapeDoneImage;
    RelativeLayout editPanel, shapePanel;
    /**
     * Preview of the pattern grid, refreshed after each shape pick.
     */
    Lock9View lockView;
    private RecyclerView shapeRecycler;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed so the closing screen slides out to the
        // right.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_pattern_password);

        backImage = (ImageView)findViewById(R.id.imgBack);
        doneImage = (ImageView)findViewById(R.id.imgPatternDone);
        lockView = (Lock9View) findViewById(R.id.lock_9_view);
        shapeRecycler = (RecyclerView)findViewById(R.id.rcyviewPatternShape);

        editImage = (ImageView) findViewById(R.id.imgPatternEdit);
        shapeDoneImage = (ImageView)findViewById(R.id.imgPatternShapeDone);

        shapePanel = (RelativeLayout)findViewById(R.id.relViewPatternShape);
        editPanel = (RelativeLayout)findViewById(R.id.relViewPatternEdit);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        shapeRecycler.setLayoutManager(mLayoutManager);
        // Built from AppConfig.shapePatterns, the same array bindShape indexes, so item count and
        // images line up.
        PatternShapeAdapter shapeAdapter = new PatternShapeAdapter(this , AppConfig.shapePatterns);
        shapeRecycler.setAdapter(shapeAdapter);


        shapeDoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shapePanel.setVisibility(View.GONE);
                editPanel.setVisibility(View.VISIBLE);
            }
        });

        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shapePanel.setVisibility(View.VISIBLE);
                editPanel.setVisibility(View.GONE);
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Finishes after starting PasswordPatternActivity so back does not return to this screen.
        doneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), PasswordPatternActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                finish();
            }
        });

    }

    public class PatternShapeAdapter extends RecyclerView.Adapter {

        private Integer[] shapeIds;
        private Context context;

        public PatternShapeAdapter(Context context, Integer[] shapes) {
            this.shapeIds = shapes;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return shapeIds.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindShape((PatternShapeViewHolder) holder, position);
        }

        public class PatternShapeViewHolder extends RecyclerView.ViewHolder {
            public ImageView shapeImage;

            public PatternShapeViewHolder(View itemView) {
                super(itemView);
                shapeImage = (ImageView) itemView.findViewById(R.id.imgViewPatternShape);
            }
        }

        public PatternShapeViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.row_pattern_shape_recycleview, parent, false);
            return new PatternShapeViewHolder(view);
        }

        public void bindShape(PatternShapeViewHolder holder, final int position) {

            // The list shows the normal, non-hover form of each shape.
            holder.shapeImage.setImageResource(AppConfig.shapePatterns[position]);

            holder.shapeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // shapePatterns and shapePatternsHover are read at the same position, so the
                    // hover array must be aligned with and at least as long as the shape array.
                    // The ids are written on every tap, even when the shape is unchanged.
                    PrefUtil.put(getApplicationContext(), "set_shape_ori", AppConfig.shapePatterns[position].intValue());
                    PrefUtil.put(getApplicationContext(), "set_shape_hover", AppConfig.shapePatternsHover[position].intValue());
                    // Called after both ids are saved so the preview reloads with the new pair.
                    lockView.reloadShapes();
                }
            });

        }

    }
}
