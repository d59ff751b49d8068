package com.peldarex.laguanak;

final class ResourceIds
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
