// Stand-in for ViewPagerIndicator's IconPagerAdapter, for this build.
package com.viewpagerindicator;

public interface IconPagerAdapter {

	int getIconResId(int index);

	int getCount();
}
