/*
 * Feeds the share list into cards. Each holder is created with the single listener, and binding
 * passes the context and the entry map to ShareHolders.bind, which fills the card.
 */
package com.obvidex.clockwidget.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.interfaces.ShareClickListener;

import java.util.List;
import java.util.Map;

/**
 * The user's shared widgets, one card per share ({"Wshare":{...},"Winstall":[...]} entries of
 * RemoteAgent.pullShares); a tap reports the card's position to the listener.
 */
public class ShareAdapter extends RecyclerView.Adapter<ShareHolders> {
	private Context mContext;
	private List<?> mShares;
	private ShareClickListener mListener;

	public ShareAdapter(Context context, List<?> shares, ShareClickListener listener) {
		mContext = context;
		mShares = shares;
		mListener = listener;
	}

	@Override
	public ShareHolders onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_card, parent, false);
		return new ShareHolders(v, mListener);
	}

	@Override
	public void onBindViewHolder(ShareHolders holder, int position) {
		// Each entry must be a Map, or this cast throws. Holders are reused across positions, so
		// bind has to set every view of the card.
		holder.bind(mContext, (Map<?, ?>) mShares.get(position));
	}

	@Override
	public int getItemCount() {
		return mShares.size();
	}
}
