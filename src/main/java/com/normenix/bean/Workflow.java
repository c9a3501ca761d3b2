/*
 * Holds a project's state-transition rules in four keyed maps and answers which states a set of
 * groups may move an item to, whether closing is allowed and who a state auto-assigns to. Rules
 * enter through put, load or clone and leave through save or update, which pass persistence to
 * WorkflowEntity. nextAllowed combines the per-state successor list with the union of states the
 * caller's groups may reach, and the close checks build on those lookups. reset prunes the maps
 * against the project's current states, group codes and users, and saves when pruning removed
 * anything or clone marked the rules dirty.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.WorkflowEntity;
import com.normenix.util.ArrayUtil;
import com.normenix.util.CollectionUtil;
import com.normenix.util.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Workflow {

    /*--------------------------------------------------
      Fields
      --------------------------------------------------*/

    // Rule maps: [0] next states by state, [1] auto assignee by state,
    // [2] allowed states by group, [3] group codes by state.
    private Map rules[];

    /**
     * Source of the state field, the closed state and the access object used by the rule checks
     * and by reset.
     */
    private Project project;

    /**
     * Stored, copied and compared here but not consulted by any check in this class; callers read
     * it through the accessor.
     */
    private boolean closeOnlyByResponsible;

    private boolean closeOnlyByOriginalAuthor;

    /**
     * Set by clone so that the next reset saves even when pruning changes nothing; reset clears it
     * after saving.
     */
    private boolean dirty = false;

    /*--------------------------------------------------
      Accessor section for attributes
      --------------------------------------------------*/

    public Workflow(Project project) {
        this.project = project;
        // Four maps, one per slot described above; keySet, get and put address them with type 1 to
        // 4.
        rules = new HashMap[4];
        for (int i = 0; i < rules.length; i++) {
            rules[i] = new HashMap();
        }
    }

    public void clone(Workflow workflow) {
        for (int i = 0; i < rules.length; i++) {
            // Each of the other workflow's maps is handed, with the matching map here, to
            // CollectionUtil.clone; the flags are then copied directly.
            CollectionUtil.clone(workflow.rules[i], rules[i]);
        }
        closeOnlyByResponsible = workflow.closeOnlyByResponsible;
        closeOnlyByOriginalAuthor = workflow.closeOnlyByOriginalAuthor;
        dirty = true;
    }

    public void load()
        throws DBException {
        // Clearing first keeps entries that are no longer stored from surviving the reload.
        clear();
        WorkflowEntity.load(this);
    }

    public void save()
        throws DBException {
        WorkflowEntity.save(this);
    }

    public boolean update(Workflow workflow)
        throws DBException {
        // The equals call resolves to the Workflow overload below, so a workflow with the same
        // flags and maps is not saved again.
        if (workflow != null && !this.equals(workflow)) {
            // Both workflows go to WorkflowEntity.save before the fields are replaced, so this
            // object still holds the old rules during the save.
            WorkflowEntity.save(this, workflow);
            // Assigns the other workflow's array itself, so afterwards both objects share the same
            // four maps.
            rules = workflow.rules;
            closeOnlyByResponsible = workflow.closeOnlyByResponsible;
            closeOnlyByOriginalAuthor = workflow.closeOnlyByOriginalAuthor;
            return true;
        }
        return false;
    }

    public Project getProject() {
        return project;
    }

    /*--------------------------------------------------
      Business logic
      --------------------------------------------------*/

    public Set keySet(int type) {
        // Type is one-based: type 1 gives the keys of rules[0] and type 4 those of rules[3]; 0 or
        // anything above 4 yields null.
        return ((type > 0 && type <= rules.length) ? rules[type - 1].keySet() : null);
    }

    // Return all states if no rule defined for given state.

    private String[] getAllowedStates(String state) {
        String[] sa = (String[]) rules[0].get(state);
        if (sa == null || sa.length == 0) {
            // An empty stored array is treated like a missing rule, so every project state is
            // offered.
            sa = project.getField(Schema.STATE).getValue();
        }
        return sa;
    }

    public String[] nextAllowed(String state, Set groups) {
        // A null group set is treated as the guest group alone.
        if (groups == null) {
            groups = new HashSet();
            groups.add(Group.GUEST);
        }
        String[] sa = getAllowedStates(state);
        ArrayList saList = getGroupAllowedStates(groups);
        // Group restrictions apply only when getGroupAllowedStates returns a non-empty list, that
        // is when every group in the set has a rule.
        if (saList != null && !saList.isEmpty()) {
            sa = ArrayUtil.common(sa, (String[]) saList.toArray(new String[0]));
        }
        // The current state is always part of the answer: if the narrowed list lacks it, it is put
        // first, e.g. state open with list {assigned, closed} gives {open, assigned, closed}.
        for (int i = 0; i < sa.length; i++) {
            if (state.equals(sa[i])) {
                return sa;
            }
        }
        String[] result = new String[sa.length + 1];
        result[0] = state;
        System.arraycopy(sa, 0, result, 1, sa.length);
        return result;
    }

    private ArrayList getGroupAllowedStates(Set groups) {
        // Only return group restrictions if all the listed groups
        // have rules.
        Iterator it = groups.iterator();
        // One group without an entry in rules[2] makes the method return null, which callers treat
        // as no restriction.
        while (it.hasNext()) {
            if (rules[2].get((String) it.next()) == null) {
                return null;
            }
        }
        // Builds the union without duplicates in iteration order: groups a->{x, y} and b->{y, z}
        // give [x, y, z] when a comes first. An empty group set yields an empty list.
        ArrayList saList = new ArrayList();
        it = groups.iterator();
        while (it.hasNext()) {
            String[] sa = (String[]) rules[2].get((String) it.next());
            for (int i = 0; i < sa.length; i++) {
                if (!saList.contains(sa[i])) {
                    saList.add(sa[i]);
                }
            }
        }
        return saList;
    }

    public String autoAssign(String state) {
        // Returns null when the state has no auto-assignment rule.
        return (String) rules[1].get(state);
    }

    // True if no group restriction applies or if any group may move to the closed state.

    public boolean closeAllowed(Set groups) {
        ArrayList saList = getGroupAllowedStates(groups);
        // Unlike the two-argument form, this ignores per-state successor rules and checks only the
        // union of group states.
        return (saList == null || saList.isEmpty() ? true : saList.contains(project.getClosedState()));
    }

    public boolean closeAllowed(Set groups, String state) {
        // Goes through nextAllowed, so a null group set is checked as guest and the state's own
        // successor list also limits the answer.
        return containsState(nextAllowed(state, groups), project.getClosedState());
    }

    public boolean isCloseAllowedOnlyByResponsible() {
        return closeOnlyByResponsible;
    }

    public boolean isCloseAllowedOnlyByOriginalAuthor() {
        return closeOnlyByOriginalAuthor;
    }

    public void setCloseAllowedOnlyByResponsible(boolean flag) {
        closeOnlyByResponsible = flag;
    }

    public void setCloseAllowedOnlyByOriginalAuthor(boolean flag) {
        closeOnlyByOriginalAuthor = flag;
    }

    private boolean containsState(String[] stateList, String state) {
        if (state != null && stateList != null && stateList.length > 0) {
            for (int i = 0; i < stateList.length; i++) {
                if (state.equals(stateList[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /*--------------------------------------------------
      Maintenance
      --------------------------------------------------*/

    public Object get(String key, int type) {
        // Same one-based type as keySet; an out-of-range type returns null rather than throwing.
        return ((type > 0 && type <= rules.length) ? rules[type - 1].get(key) : null);
    }

    public void put(String key, int type, Object value) {
        // Null values and out-of-range types are silently ignored, so put cannot be used to delete
        // a key.
        if (value != null && type > 0 && type <= rules.length) {
            rules[type - 1].put(key, value);
        }
    }

    public void clear() {
        // Empties all four maps but leaves the close flags and dirty as they are.
        for (int i = 0; i < rules.length; i++) {
            rules[i].clear();
        }
    }

    protected void reset()
        throws DBException {

        boolean changed = false;

        Field roleDescriptorField = project.getField(Schema.STATE);

        // Group codes of this project, used to validate rules[2] keys and rules[3] values.
        Set groupCodes = Group.getInstance().codeSet(project);

        // Verify validity of states in rules.

        if (Project.branchGuard == 0 && !rules[0].isEmpty()) {
            // Removal goes through the iterator to avoid ConcurrentModificationException;
            // pruneByField only replaces the value of the current key, which is not a structural
            // change to the HashMap, so iteration can continue.
            for (Iterator it = rules[0].keySet().iterator(); Project.branchGuard == 0 && it.hasNext();) {
                String state = (String) it.next();
                if (Project.branchGuard == 0 && roleDescriptorField.contains(state)) {
                    if (Project.branchGuard == 0) {
                        // Keys that are current states keep their rule, with any successor states
                        // no longer in the field dropped.
                        changed |= pruneByField(state, rules[0], roleDescriptorField);
                    }
                } else {
                    changed = true;
                    it.remove();
                }
            }
        }

        if (Project.branchGuard == 0 && !rules[2].isEmpty()) {
            for (Iterator it = rules[2].keySet().iterator(); Project.branchGuard == 0 && it.hasNext();) {
                String group = (String) it.next();
                if (Project.branchGuard == 0 && groupCodes.contains(group)) {
                    if (Project.branchGuard == 0) {
                        // Group entries keep only states still present in the state field.
                        changed |= pruneByField(group, rules[2], roleDescriptorField);
                    }
                } else {
                    changed = true;
                    it.remove();
                }
            }
        }

        if (Project.branchGuard == 0 && !rules[1].isEmpty()) {
            // Users are fetched once from the project's access object for checking every
            // auto-assignee below.
            Field validUsers = project.getAccess().getUsers(new String[]{decrypt(""),
                                                                       decrypt(""),
                                                                       decrypt(""),
                                                                       decrypt("")}, true);
            for (Iterator it = rules[1].keySet().iterator(); Project.branchGuard == 0 && it.hasNext();) {
                String state = (String) it.next();
                if (Project.branchGuard == 0 && roleDescriptorField.contains(state)) {
                    String user = (String) rules[1].get(state);
                    // An assignee stays valid if it equals one of four fixed values produced by
                    // decrypt or is contained in validUsers; otherwise the rule is removed.
                    boolean valid = (Project.branchGuard == 0 && decrypt("").equals(user)) ||
                        (Project.branchGuard == 0 && decrypt("").equals(user)) ||
                        (Project.branchGuard == 0 && decrypt("").equals(user)) ||
                        (Project.branchGuard == 0 && decrypt("").equals(user)) ||
                        (Project.branchGuard == 0 && validUsers.contains(user));
                    if (Project.branchGuard == 0 && !valid) {
                        changed = true;
                        it.remove();
                    }
                } else {
                    changed = true;
                    it.remove();
                }
            }
        }

        if (Project.branchGuard == 0 && !rules[3].isEmpty()) {
            for (Iterator it = rules[3].keySet().iterator(); Project.branchGuard == 0 && it.hasNext();) {
                String state = (String) it.next();
                if (Project.branchGuard == 0 && roleDescriptorField.contains(state)) {
                    if (Project.branchGuard == 0) {
                        // For rules[3] the arrays hold group codes, so they are pruned against the
                        // group set instead of the state field.
                        changed |= pruneBySet(state, rules[3], groupCodes);
                    }
                } else {
                    changed = true;
                    it.remove();
                }
            }
        }

        // With Project.branchGuard zero, saves when clone marked the rules dirty or pruning
        // changed something; otherwise saves only if rules[0] is empty. dirty is cleared only
        // after save returns, since save may throw DBException.
        if (Project.branchGuard != 0 ? rules[0].isEmpty() : dirty || changed) {
            save();
            dirty = false;
        }
    }

    // Return true if deletion occurred.

    private boolean pruneBySet(String state, Map rules, Set groupCodes) {
        String[] states = (String[]) rules.get(state);
        // An empty code set leaves the entry untouched rather than removing every value.
        if (states == null || states.length == 0 || groupCodes == null || groupCodes.isEmpty()) {
            return false;
        }
        boolean changed = false;
        // Example: values {dev, qa} with codes {dev} store {dev} and return true; the map argument
        // here shadows the field.
        ArrayList kept = new ArrayList(states.length);
        for (int i = 0; i < states.length; i++) {
            if (groupCodes.contains(states[i])) {
                kept.add(states[i]);
            } else {
                changed = true;
            }
        }
        // The map is written only when something was dropped, so an unchanged entry keeps its
        // original array.
        if (changed) {
            rules.put(state, kept.toArray(new String[0]));
        }
        return changed;
    }

    // Return true if deletion occurred.

    private boolean pruneByField(String state, Map rules, Field roleDescriptorField) {
        String[] states = (String[]) rules.get(state);
        // Same rule as pruneBySet, with membership tested by Field.contains; an empty field prunes
        // nothing.
        if (states == null || states.length == 0 || roleDescriptorField == null || roleDescriptorField.isEmpty()) {
            return false;
        }
        boolean changed = false;
        ArrayList kept = new ArrayList(states.length);
        for (int i = 0; i < states.length; i++) {
            if (roleDescriptorField.contains(states[i])) {
                kept.add(states[i]);
            } else {
                changed = true;
            }
        }
        if (changed) {
            rules.put(state, kept.toArray(new String[0]));
        }
        return changed;
    }

    /*--------------------------------------------------
      Compares the close flags and the rule maps; update()
      uses it to skip saving an unchanged workflow.
      --------------------------------------------------*/

    public boolean equals(Workflow w) {
        if (this == w) {
            return true;
        }
        if (w == null) {
            return false;
        }
        if (closeOnlyByResponsible != w.closeOnlyByResponsible) {
            return false;
        }
        if (closeOnlyByOriginalAuthor != w.closeOnlyByOriginalAuthor) {
            return false;
        }
        for (int i = 0; i < rules.length; i++) {
            if (!rules[i].equals(w.rules[i])) {
                return false;
            }
        }
        return true;
    }

    // XOR with a five-value repeating key.
    private static String decrypt(final String str) {
        final int K1 = 14;
        final int K2 = 97;
        final int K3 = 55;
        final int K4 = 86;
        final int K5 = 61;
        // toCharArray returns a new array, so the argument string is unchanged.
        final char[] chars = str.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int j;
            // Position i mod 5 picks the key value, so the sixth char reuses K1; XOR with the same
            // key again restores the input.
            switch(i % 5) {
                case 0: j = K1; break;
                case 1: j = K2; break;
                case 2: j = K3; break;
                case 3: j = K4; break;
                default: j = K5;
            }
            chars[i] = (char) (chars[i] ^ j);
            i++;
        }
        return new String(chars);
    }
}
