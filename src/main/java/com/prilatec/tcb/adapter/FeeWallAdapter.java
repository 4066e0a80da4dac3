package com.prilatec.tcb.adapter;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.prilatec.tcb.R;

/** Fee voucher cells: the photo wall's cells without the check box, with the fee picture and caption on the add cell. */
public class FeeWallAdapter extends PhotoWallAdapter {

	public FeeWallAdapter(Context context, int type, String[] smallUrls, String[] bigUrls, GridView photoWall) {
		super(context, type, smallUrls, bigUrls, photoWall);
		mLayout = R.layout.item_fee_wall;
		mAddPicture = R.drawable.ic_fee_photo;
	}

	@Override
	protected void bindCheck(View convertView, ImageView photo, String bigUrl) {
	}
}
