/*
 * Shows a grid of the 33 thumbnails in imagenes and, when one is tapped, stores its index in the
 * static posicion and starts ImageViewer. ImageViewer takes the index from that field, because the
 * Intent carries no extra. Every creation also calls AppRater.appLaunched, which the tests see add
 * one to the stored use count. The adapter hands the grid drawable ids straight from the array, so
 * order and count come only from imagenes.
 */
package com.talrenia.bobmarley;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class BobMarley extends Activity {
	/** The picture picked in the grid, 0..32; ImageViewer shows imagenesgrandes[posicion]. */
	public static int posicion;

	/** Index i holds s(i+1), the thumbnail of b(i+1). */
	private Integer[] imagenes=
		{
			R.drawable.s1,
			R.drawable.s2,
			R.drawable.s3,
			R.drawable.s4,
			R.drawable.s5,
			R.drawable.s6,
			R.drawable.s7,
			R.drawable.s8,
			R.drawable.s9,
			R.drawable.s10,
			R.drawable.s11,
			R.drawable.s12,
			R.drawable.s13,
			R.drawable.s14,
			R.drawable.s15,
			R.drawable.s16,
			R.drawable.s17,
			R.drawable.s18,
			R.drawable.s19,
			R.drawable.s20,
			R.drawable.s21,
			R.drawable.s22,
			R.drawable.s23,
			R.drawable.s24,
			R.drawable.s25,
			R.drawable.s26,
			R.drawable.s27,
			R.drawable.s28,
			R.drawable.s29,
			R.drawable.s30,
			R.drawable.s31,
			R.drawable.s32,
			R.drawable.s33
		};

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);
		// Runs on every onCreate, before the grid is built, so each creation counts as a launch: a
		// stored count of 5 becomes 6.
		AppRater.appLaunched(this);

		GridView gridview= findViewById(R.id.gridview);
		gridview.setAdapter(new BaseAdapter() {
			public int getCount() {
				return imagenes.length;
			}

			public Object getItem(int position) {
				return imagenes[position];
			}

			public long getItemId(int position) {
				// Ids equal positions, so the click listener's id and position always agree.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled view when the grid passes one; the cast holds because this
				// adapter only ever returns ImageViews.
				ImageView imageView= convertView == null ? new ImageView(BobMarley.this) : (ImageView)convertView;
				imageView.setImageResource(imagenes[position]);
				return imageView;
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Must be set before startActivity, since the viewer reads this static field
				// instead of the Intent; tapping thumbnail 7 stores 6.
				posicion=position;
				startActivity(new Intent(BobMarley.this, ImageViewer.class));
			}
		});
	}
}
