/*
 * Builds FXViewPager.SavedState objects for the parcel machinery: createFromParcel and newArray
 * delegate to createState and createArray.
 */
package net.torlelix.note;

import android.os.Parcel;

class SavedStateCreator implements android.support.v4.os.ParcelableCompatCreatorCallbacks<FXViewPager.SavedState> {

    @Override
    public FXViewPager.SavedState createFromParcel(Parcel source, ClassLoader loader) {
        return createState(source, loader);
    }

    @Override
    public FXViewPager.SavedState[] newArray(int size) {
        return createArray(size);
    }

    public FXViewPager.SavedState createState(Parcel source, ClassLoader loader) {
        return new FXViewPager.SavedState(source, loader);
    }

    public FXViewPager.SavedState[] createArray(int size) {
        // Returns an array of the requested size with every slot null; the caller fills it.
        return new FXViewPager.SavedState[size];
    }
}
