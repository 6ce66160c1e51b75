/*
 * Wraps a Category with its list position and sort order, plus selection state that can change.
 * The category and position are fixed at construction, selected starts false, and selectedId stays
 * null until setSelectedId is called.
 */
package app.model;

public class CategoryEntry
{
    private Category category;
    /**
     * Boxed, so a caller may pass null and getSortOrder then returns null.
     */
    private Integer sortOrder;
    private Integer selectedId;
    private int position;
    private boolean selected = false;

    public CategoryEntry (Category category, int position, Integer sortOrder)
    {
        this.category = category;
        this.position = position;
        this.sortOrder = sortOrder;
    }

    public Category getCategory ()
    {
        return category;
    }

    public Integer getSortOrder ()
    {
        return sortOrder;
    }

    public Integer getSelectedId ()
    {
        return selectedId;
    }

    public int getPosition ()
    {
        return position;
    }

    public boolean isSelected ()
    {
        return selected;
    }

    public void setSelected (boolean selected)
    {
        this.selected = selected;
    }

    public void setSelectedId (Integer selectedIndex)
    {
        this.selectedId = selectedIndex;
    }
}
