/*
 * Draws a horizontal tab bar and turns a finger lift into a tab change. Members added with
 * addTabMember each get an equal-width column, with the icon and label centred together in it.
 * onTouchEvent maps the x of an ACTION_UP to a column and hands that member's id to setActiveTab,
 * which stores it, redraws and notifies the listener. The active tab is matched by member id, not
 * by position. Since mActiveTab starts at 0, a member with id 0 shows highlighted before any tap.
 */
package com.rolle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

// iOS style views
public class iOSViews
{
	// Tab bar: each member's icon and text side by side, the active one highlighted
	public static class iTab extends View
	{
		public interface OnTabClickListener
		{
			public void onTabClick(int tabID);
		}
		
		public static class TabMember
		{
			private int mId;
			private String mText;
			private int mIconResId;
			
			public TabMember(int id, String text, int iconResId)
			{
				mId = id;
				mText = text;
				mIconResId = iconResId;
			}
		}
		
		private ArrayList<TabMember> mTabMembers = new ArrayList<TabMember>();
		private OnTabClickListener mOnTabClickListener = null;
		/**
		 * Holds a member id, not a column index; an id that no member has leaves every column
		 * unhighlighted.
		 */
		private int mActiveTab = 0;
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		public iTab(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		
		public void addTabMember(TabMember tabMember)
		{
			mTabMembers.add(tabMember);
			invalidate();
		}
		
		public void setOnTabClickListener(OnTabClickListener onTabClickListener)
		{
			mOnTabClickListener = onTabClickListener;
		}
		
		/**
		 * Notifies the listener on every call, including calls from code, not only on taps.
		 */
		public void setActiveTab(int id)
		{
			mActiveTab = id;
			invalidate();
			
			if (mOnTabClickListener != null)
			{
				mOnTabClickListener.onTabClick(id);
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP && mTabMembers.size() > 0)
			{
				// Scales x to a column. For example, with width 400 and 2 members, x 100 gives 0
				// and x 300 gives 1; the clamp keeps x at or past either edge inside the list.
				int index = (int)(event.getX() * mTabMembers.size() / getWidth());
				setActiveTab(mTabMembers.get(Math.max(0, Math.min(index, mTabMembers.size() - 1))).mId);
			}
			// Consuming every event, ACTION_DOWN included, is what makes Android deliver the later
			// ACTION_UP to this view.
			return true;
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			canvas.drawARGB(255, 40, 40, 40);
			if (mTabMembers.size() == 0)
				return;
			
			// Integer division: a width of 401 with 2 members gives columns of 200, leaving the
			// last pixel unused.
			int width = getWidth() / mTabMembers.size();
			int height = getHeight();
			int iconSize = height / 2;
			mPaint.setTextSize(height / 4);
			
			for (int i = 0; i < mTabMembers.size(); i++)
			{
				TabMember tabMember = mTabMembers.get(i);
				int left = i * width;
				
				if (tabMember.mId == mActiveTab)
				{
					mPaint.setARGB(255, 90, 90, 90);
					canvas.drawRect(left, 0, left + width, height, mPaint);
				}
				
				float textWidth = mPaint.measureText(tabMember.mText);
				// Centres icon, gap (a quarter icon) and text as one block. For example, with
				// height 80, column 200 and text 60: icon 40, gap 10, (200-40-10-60)/2 = 45 from
				// the column's left.
				int iconLeft = left + (int)(width - iconSize - iconSize / 4 - textWidth) / 2;
				Drawable icon = getContext().getResources().getDrawable(tabMember.mIconResId);
				icon.setBounds(iconLeft, (height - iconSize) / 2, iconLeft + iconSize, (height + iconSize) / 2);
				icon.draw(canvas);
				
				mPaint.setARGB(255, 255, 255, 255);
				// ascent is negative, so (height - ascent - descent)/2 puts the baseline where the
				// text's box sits centred vertically.
				canvas.drawText(tabMember.mText, iconLeft + iconSize + iconSize / 4, (height - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
			}
		}
	}
}
