/*
 * Holds one navigation entry: a key identifying the selection, a TYPE_* value choosing its row
 * layout, a title and an icon resource.
 */
package adapters;

class NavItem
{
    public static int TYPE_SEPARATOR = 0;
    public static int TYPE_ICON_ITEM = 1;
    public static int TYPE_TEXT_ITEM = 2;

    public String key;
    public int type;
    public String title;
    public int iconResId;

    public NavItem(String _key, int _type, String _title, int _iconResId)
    {
        key = _key;
        type = _type;
        title = _title;
        iconResId = _iconResId;
    }
}
