package res;

/** View tag keys. */
public final class TagKeys {
    /**
     * View.setTag(int, Object) accepts only a resource id as the key, so the key is an id
     * resource.
     */
    public static final int pickerIndex = R.id.picker_index;
}
