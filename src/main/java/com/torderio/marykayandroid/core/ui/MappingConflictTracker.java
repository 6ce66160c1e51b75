/*
 * Keeps each labeled mapping held by at most one registered owner by working out, from the owners'
 * current picks, which mappings are still free. Owners are registered with addOwner.
 * updateOwnerMappings then gives each owner its own pick plus every mapping no other owner holds.
 * removeOwner re-runs that update but addOwner does not, so callers must run updateOwnerMappings
 * themselves after adding an owner or changing a pick.
 */
package com.torderio.marykayandroid.core.ui;

import java.util.ArrayList;
import java.util.List;

public class MappingConflictTracker {

    List<LabeledEnum> mappings;
    List<MappingOwner> owners = new ArrayList<>();

    public MappingConflictTracker(List<LabeledEnum> mappings) {
        this.mappings = mappings;
    }

    public void addOwner(MappingOwner owner) {
        owners.add(owner);
    }

    /**
     * Gathers every owner's pick, including nulls, which are skipped when matching. It returns new
     * LabeledEnum copies, labeled by toString, of each mapping whose value no owner holds. With no
     * owners, every mapping comes back.
     */
    public List<LabeledEnum> getUnassignedMappings() {
        List<LabeledEnum> assignedMappings = new ArrayList<>();
        for (MappingOwner mappingOwner : owners) {
            assignedMappings.add(mappingOwner.getMapping());
        }

        List<LabeledEnum> unassignedMappings = new ArrayList<>();

        for (LabeledEnum mapping  : mappings) {
            boolean unassigned = true;

            for (LabeledEnum assignedMapping : assignedMappings) {
                if (assignedMapping != null && mapping.getValue() == assignedMapping.getValue()) {
                    unassigned = false;
                    break;
                }
            }

            if (unassigned) {
                unassignedMappings.add(new LabeledEnum(mapping.getValue(), mapping.toString()));
            }
        }

        return unassignedMappings;
    }

    public int getMappingCount() {
        return mappings.size();
    }

    /**
     * Picks are matched by value. For example, with mappings A, B and C, where one owner holds A
     * and another holds B, the first owner is offered A and C and the second is offered B and C.
     * An owner with no pick receives an empty list, not the free mappings.
     */
    public void updateOwnerMappings() {
        List<LabeledEnum> assignedMappings = new ArrayList<>();
        for (MappingOwner mappingOwner : owners) {
            if (mappingOwner.getMapping() != null) {
                assignedMappings.add(mappingOwner.getMapping());
            }
        }

        for (MappingOwner mappingOwner : owners) {
            LabeledEnum mapping = mappingOwner.getMapping();
            List<LabeledEnum> possibleMappings = new ArrayList<>();

            if (mapping != null) {
                for (LabeledEnum possibleMapping : mappings) {
                    boolean unassigned = true;

                    for (LabeledEnum assignedMapping : assignedMappings) {
                        if (possibleMapping.getValue() == assignedMapping.getValue()) {
                            // An owner's own pick stays in its options, so its current choice
                            // never disappears from what it is offered.
                            if (!(possibleMapping.getValue() == mapping.getValue())) {
                                unassigned = false;
                                break;
                            }
                        }
                    }

                    if (unassigned) {
                        possibleMappings.add(possibleMapping);
                    }
                }
            }

            mappingOwner.setAvailableMappings(possibleMappings);
        }
    }

    public void removeOwner(MappingOwner owner) {
        owners.remove(owner);
        updateOwnerMappings();
    }

    public interface MappingOwner {
        LabeledEnum getMapping();
        void setAvailableMappings(List<LabeledEnum> mappings);
    }
}
