/*
 * Feeds a GridView photo wall from two parallel lists of small and big image urls. Each cell is
 * inflated or recycled, its pending image request is cancelled, and then it is bound either as the
 * add cell or as a photo. Photos load through a Volley ImageLoader backed by a byte-sized LRU
 * memory cache. Started requests are tracked in mTasks so cancelAllTasks can stop them. The
 * checked state is read from App.checkPhotoList on every bind. A tap on the check box is only
 * forwarded to the listener and changes no state here.
 */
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
 * Photo wall cells: position 0 is the "add" cell, position i shows the i-th small image (i - 1
 * in the url arrays). Each photo has a check box that reports to the CheckChangeListener with the
 * big url; a checked photo is one whose big url is in App.checkPhotoList.
 */
public class PhotoWallAdapter extends BaseAdapter {

	/**
	 * Called on a check box tap with that cell's check box, photo and big url; the adapter does
	 * not flip the selection itself, so the implementer must update App.checkPhotoList and the
	 * views.
	 */
	public interface CheckChangeListener {
		void doCheckChane(ImageView checkBox, ImageView photo, String url);
	}

	private Context mContext;
	/**
	 * mSmallUrls and mBigUrls are index-aligned: entry k of each belongs to grid position k + 1,
	 * and setUrls is the only place that fills them.
	 */
	private List<String> mSmallUrls = new ArrayList<String>();
	private List<String> mBigUrls = new ArrayList<String>();
	/**
	 * 0 means the inflated layout height is kept; any positive value is forced on every cell.
	 */
	private int mItemHeight = 0;
	private LruCache<String, Bitmap> mMemoryCache;
	private ImageLoader mImageLoader;
	/**
	 * Requests started by getView and not yet replaced or cancelled; entries leave when their cell
	 * is rebound or cancelAllTasks runs.
	 */
	private List<ImageLoader.ImageContainer> mTasks = new ArrayList<ImageLoader.ImageContainer>();
	private CheckChangeListener mCheckChangeListener;
	/**
	 * Protected so a subclass can swap the cell layout and the add-cell picture in its
	 * constructor, before any getView call reads them.
	 */
	protected int mLayout = R.layout.item_photo_wall;
	protected int mAddPicture = R.drawable.ic_add;

	public PhotoWallAdapter(Context context, int type, String[] smallUrls, String[] bigUrls, GridView photoWall) {
		mContext = context;
		setUrls(smallUrls, bigUrls);
		// Budget in bytes, an eighth of the heap limit; a 256 MB limit gives 32 MB. sizeOf reports
		// each bitmap's pixel bytes so both use the same unit.
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		// The ImageCache only delegates to mMemoryCache, which is assigned just above, so hits are
		// answered from memory without a network request.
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
		// bigUrls must be at least as long as smallUrls. Skipping an empty small entry also skips
		// the big entry at the same index: small {"a","","b"} with big {"A","X","B"} gives [a,b]
		// and [A,B].
		for (int i = 0; i < smallUrls.length; i++) {
			if (!StringUtils.isEmpty(smallUrls[i])) {
				mSmallUrls.add(smallUrls[i]);
				mBigUrls.add(bigUrls[i]);
			}
		}
	}

	public void setOncheckChangeListener(CheckChangeListener listener) {
		mCheckChangeListener = listener;
	}

	public void setItemHeight(int height) {
		// An unchanged height skips the notifyDataSetChanged redraw.
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;
		notifyDataSetChanged();
	}

	public void fluchCache() {
		// Drops every cached bitmap, so the next binds load their images again through the
		// ImageLoader.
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
		// One extra slot for the add cell, so an empty wall still has a count of 1.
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
			convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
		}
		// The height is only written when it differs, so recycled cells already at the right size
		// are not laid out again.
		if (mItemHeight > 0 && convertView.getLayoutParams().height != mItemHeight) {
			ViewGroup.LayoutParams lp = convertView.getLayoutParams();
			lp.height = mItemHeight;
			convertView.setLayoutParams(lp);
		}
		ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
		TextView tv_add = (TextView) convertView.findViewById(R.id.tv_add);
		TextView tv_photo_url = (TextView) convertView.findViewById(R.id.tv_photo_url);
		TextView tv_photo_url_big = (TextView) convertView.findViewById(R.id.tv_photo_url_big);

		// A recycled cell may still be waiting on the image of its previous position; cancelling
		// it stops a late response from painting the wrong photo here.
		ImageLoader.ImageContainer old = (ImageLoader.ImageContainer) photo.getTag();
		if (old != null) {
			old.cancelRequest();
			mTasks.remove(old);
			photo.setTag(null);
		}

		if (position == 0) {
			// "add" in tv_photo_url and an empty big url mark this cell as the add cell for code
			// that reads these hidden fields.
			tv_photo_url.setText("add");
			tv_photo_url_big.setText("");
			tv_add.setVisibility(View.VISIBLE);
			bindCheck(convertView, photo, null);
			photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			photo.setImageResource(mAddPicture);
			return convertView;
		}

		String smallUrl = mSmallUrls.get(position - 1);
		String bigUrl = mBigUrls.get(position - 1);
		tv_photo_url.setText(smallUrl);
		tv_photo_url_big.setText(bigUrl);
		tv_add.setVisibility(View.GONE);
		bindCheck(convertView, photo, bigUrl);
		photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Clears the recycled bitmap so the old photo is not shown while the new one loads.
		photo.setImageDrawable(null);
		// A cache hit fills the photo at once; 0 for the default and error resources sets no
		// placeholder.
		ImageLoader.ImageContainer task = mImageLoader.get(smallUrl, ImageLoader.getImageListener(photo, 0, 0));
		// The container is tagged on the view so the next rebind of this cell can find and cancel
		// it.
		photo.setTag(task);
		mTasks.add(task);
		return convertView;
	}

	/** Shows the check box of the photo with bigUrl, or hides it on the add cell (bigUrl null). */
	protected void bindCheck(View convertView, final ImageView photo, final String bigUrl) {
		final ImageView v_selected = (ImageView) convertView.findViewById(R.id.v_selected);
		if (bigUrl == null) {
			v_selected.setVisibility(View.GONE);
			v_selected.setOnClickListener(null);
			photo.setSelected(false);
			return;
		}
		v_selected.setVisibility(View.VISIBLE);
		// Checked state comes from App.checkPhotoList on each bind, so recycled cells never carry
		// a stale check.
		boolean checked = App.checkPhotoList.contains(bigUrl);
		v_selected.setSelected(checked);
		photo.setSelected(checked);
		v_selected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCheckChangeListener != null) {
					mCheckChangeListener.doCheckChane(v_selected, photo, bigUrl);
				}
			}
		});
	}
}
