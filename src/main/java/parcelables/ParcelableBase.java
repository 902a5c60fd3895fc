package parcelables;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * The base of the project's safe-parcel types: gms AbstractSafeParcelable under the name they use.
 */
public abstract class ParcelableBase extends AbstractSafeParcelable {
}
