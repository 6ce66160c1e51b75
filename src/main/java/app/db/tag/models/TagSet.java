/*
 * Holds a list of tags and compares two sets by content rather than by identity. Two sets match
 * when they have the same size and every tag in the other set has a tag here with the same label
 * and the same order and customer GUIDs. Ordering within the lists is ignored. Each comparison
 * sorts the GUID lists of the tags involved.
 */
package app.db.tag.models;

import java.util.Collections;
import java.util.List;

public class TagSet {
    private List<Tag> tags;

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Sorts both tags' GUID lists in place, so the tags themselves are reordered. A tag with no
     * GUIDs gets a lazily created empty list, so two tags without links match on label alone.
     */
    private static boolean isSameTag(Tag thisTag, Tag otherTag) {
        if (thisTag == null || otherTag == null) {
            return false;
        }

        if (!thisTag.getLabel().equals(otherTag.getLabel())) {
            return false;
        }

        List<String> thisOrderGuids = thisTag.getOrderGuids();
        List<String> otherOrderGuids = otherTag.getOrderGuids();
        Collections.sort(thisOrderGuids);
        Collections.sort(otherOrderGuids);

        if (!thisOrderGuids.equals(otherOrderGuids)) {
            return false;
        }

        List<String> thisCustomerGuids = thisTag.getCustomerGuids();
        List<String> otherCustomerGuids = otherTag.getCustomerGuids();
        Collections.sort(thisCustomerGuids);
        Collections.sort(otherCustomerGuids);

        if (!thisCustomerGuids.equals(otherCustomerGuids)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TagSet)) {
            return false;
        }

        TagSet otherTagSet = (TagSet) obj;
        // A size mismatch rules out equality before the nested search begins.
        if (otherTagSet.getTags().size() != this.getTags().size()) {
            return false;
        }

        // Each tag of the other set is searched across all of this set's tags. The inner loop
        // keeps running after a match, which does not change the result.
        for (Tag tag : otherTagSet.getTags()) {
            boolean found = false;
            for (Tag thisTag : this.getTags()) {
                if (isSameTag(thisTag, tag)) {
                    found = true;
                }
            }


            if (!found) {
                return false;
            }
        }

        return true;
    }
}
