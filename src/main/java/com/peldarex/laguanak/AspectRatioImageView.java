package com.peldarex.laguanak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally capped by a fraction of a
 * chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectFit is a bit set: 1 scales from width, 2 from height, and 3 fits both.
		useWidthRatio = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x1) == 0x1);
		useHeightRatio = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x2) == 0x2);
		// -1 means no ancestor cap; onMeasure skips the ancestor search in that case.
		ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectParentRatioX, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectParentRatioY, 1.0f);

		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int widthMode = MeasureSpec.getMode(widthSpec);
		int heightMode = MeasureSpec.getMode(heightSpec);
		int widthSize = MeasureSpec.getSize(widthSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);
		int width;
		int height;

		int pLeft = getPaddingLeft();
		int pRight = getPaddingRight();
		int pTop = getPaddingTop();
		int pBottom = getPaddingBottom();
		int pWidth = pLeft + pRight;
		int pHeight = pTop + pBottom;

		// Calculate the maximum available viewport area.
		double maxViewAreaWidth = MeasureSpec.getSize(widthSpec) - pWidth;
		double maxViewAreaHeight = MeasureSpec.getSize(heightSpec) - pHeight;

		// Calculate the ratio dimensions, if specified.
		if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// Walks up the ancestors and stops at the first matching id, even if that view has no
			// layout params.
			View parent = (View) getParent();

			while (parent != null)
			{
				if (parent.getId() == ratioParentId)
				{
					double p;

					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null)
					{
						// Calculate width.
						if (layoutParams.width > 0)
							p = (double)layoutParams.width * widthRatio - pWidth;
						else
							p = (double)parent.getMeasuredWidth() * widthRatio - pWidth;

						// Example: ancestor width 400, ratio 0.5 and padding 20 give p = 180. It
						// replaces the limit only when positive and smaller.
						maxViewAreaWidth = ((p > 0) && (maxViewAreaWidth > p)) ? p : maxViewAreaWidth;

						// Calculate height.
						if (layoutParams.height > 0)
							p = (double)layoutParams.height * heightRatio - pHeight;
						else
							p = (double)parent.getMeasuredHeight() * heightRatio - pHeight;

						maxViewAreaHeight = ((p > 0) && (maxViewAreaHeight > p)) ? p : maxViewAreaHeight;
					}

					break;
				}
				else
				{
					parent = (View) parent.getParent();
				}
			}
		}

		// Need to know the image dimensions to proceed.
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (useWidthRatio && useHeightRatio)
			{
				// Calculate scaling ratio for image to fill viewport.
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				double r;

				if ((w > 0) && (h > 0))
				{
					// The smaller scale keeps the image inside both limits. Example: a 200x100
					// image in a 300x300 area gives r = min(1.5, 3) = 1.5, so 300x150 plus
					// padding. abs turns a negative area into a positive scale.
					r = Math.min(Math.abs(maxViewAreaWidth / w), Math.abs(maxViewAreaHeight / h));

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					width = (int)(w * r + 0.5) + pWidth;
					height = (int)(h * r + 0.5) + pHeight;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					// Image dimensions are missing.
					super.onMeasure(widthSpec, heightSpec);
				}
			}
			else if (useWidthRatio)
			{
				// Calculate height while maintaining the image ratio.
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();

				// Hardcoded width is given from parent view.
				// The image will be scaled to fill the view.
				if (w > 0)
				{
					// Width spec passes through unchanged and only height is forced. Example: area
					// width 300 and a 200x100 image give height 150 plus padding.
					height = (int)(maxViewAreaWidth * h / w + 0.5) + pHeight;

					super.onMeasure(
						widthSpec,
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					// Image dimensions are missing.
					super.onMeasure(widthSpec, heightSpec);
				}
			}
			else if (useHeightRatio)
			{
				// Calculate width while maintaining the image ratio.
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();

				// Hardcoded height is given from parent view.
				// The image will be scaled to fill the view.
				if (h > 0)
				{
					// Height spec passes through unchanged and only width is forced. Example: area
					// height 300 and a 200x100 image give width 600 plus padding.
					width = (int)(maxViewAreaHeight * w / h + 0.5) + pWidth;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						heightSpec);
				}
				else
				{
					// Image dimensions are missing.
					super.onMeasure(widthSpec, heightSpec);
				}
			}
			else
			{
				super.onMeasure(widthSpec, heightSpec);
			}
		}
		else
		{
			// No image to scale.
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
