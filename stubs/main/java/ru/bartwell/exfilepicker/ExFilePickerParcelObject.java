// Stand-in for the ExFilePicker library's ExFilePickerParcelObject (not served by any registry here): only the members this app calls.
package ru.bartwell.exfilepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** The picker's result: the folder (ending in a separator), the picked file names in it, and their count. */
public class ExFilePickerParcelObject implements Parcelable {
    public final String path;
    public final List<String> names;
    public final int count;

    public ExFilePickerParcelObject(String path, List<String> names, int count) {
        this.path = path;
        this.names = names;
        this.count = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeStringList(names);
        dest.writeInt(count);
    }

    public static final Parcelable.Creator<ExFilePickerParcelObject> CREATOR =
            new Parcelable.Creator<ExFilePickerParcelObject>() {
                @Override
                public ExFilePickerParcelObject createFromParcel(Parcel in) {
                    String path = in.readString();
                    List<String> names = in.createStringArrayList();
                    int count = in.readInt();
                    return new ExFilePickerParcelObject(path, names, count);
                }

                @Override
                public ExFilePickerParcelObject[] newArray(int size) {
                    return new ExFilePickerParcelObject[size];
                }
            };
}
