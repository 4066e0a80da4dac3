package com.prilatec.tcb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fee voucher cells: position 0 is the "add" cell, position i shows the i-th image (i - 1 in the
 * url arrays).
 */
public class FeeWallAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mSmallUrls = new ArrayList<String>();
	private List<String> mBigUrls = new ArrayList<String>();
	private int mItemHeight = 0;
	private LruCache<String, Bitmap> mMemoryCache;
	private ImageLoader mImageLoader;
	private List<ImageLoader.ImageContainer> mTasks = new ArrayList<ImageLoader.ImageContainer>();

	public FeeWallAdapter(Context context, int type, String[] smallUrls, String[] bigUrls, GridView photoWall) {
		mContext = context;
		setUrls(smallUrls, bigUrls);
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		mImageLoader = new ImageLoader(App.gRequestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return mMemoryCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mMemoryCache.put(url, bitmap);
			}
		});
	}

	/** Empty entries (a split of "" gives one) are left out. */
	public void setUrls(String[] smallUrls, String[] bigUrls) {
		mSmallUrls.clear();
		mBigUrls.clear();
		if (smallUrls == null) {
			return;
		}
		for (int i = 0; i < smallUrls.length; i++) {
			if (!StringUtils.isEmpty(smallUrls[i])) {
				mSmallUrls.add(smallUrls[i]);
				mBigUrls.add(bigUrls[i]);
			}
		}
	}

	public void setItemHeight(int height) {
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;
		notifyDataSetChanged();
	}

	public void fluchCache() {
		mMemoryCache.evictAll();
	}

	public void cancelAllTasks() {
		for (ImageLoader.ImageContainer task : mTasks) {
			task.cancelRequest();
		}
		mTasks.clear();
	}

	@Override
	public int getCount() {
		return mSmallUrls.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : mSmallUrls.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fee_wall, parent, false);
		}
		if (mItemHeight > 0 && convertView.getLayoutParams().height != mItemHeight) {
			ViewGroup.LayoutParams lp = convertView.getLayoutParams();
			lp.height = mItemHeight;
			convertView.setLayoutParams(lp);
		}
		ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
		TextView tv_add = (TextView) convertView.findViewById(R.id.tv_add);
		TextView tv_photo_url = (TextView) convertView.findViewById(R.id.tv_photo_url);
		TextView tv_photo_url_big = (TextView) convertView.findViewById(R.id.tv_photo_url_big);

		ImageLoader.ImageContainer old = (ImageLoader.ImageContainer) photo.getTag();
		if (old != null) {
			old.cancelRequest();
			mTasks.remove(old);
			photo.setTag(null);
		}

		if (position == 0) {
			tv_photo_url.setText("add");
			tv_photo_url_big.setText("");
			tv_add.setVisibility(View.VISIBLE);
			photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			photo.setImageResource(R.drawable.ic_fee_photo);
			return convertView;
		}

		String smallUrl = mSmallUrls.get(position - 1);
		tv_photo_url.setText(smallUrl);
		tv_photo_url_big.setText(mBigUrls.get(position - 1));
		tv_add.setVisibility(View.GONE);
		photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photo.setImageDrawable(null);
		ImageLoader.ImageContainer task = mImageLoader.get(smallUrl, ImageLoader.getImageListener(photo, 0, 0));
		photo.setTag(task);
		mTasks.add(task);
		return convertView;
	}
}
