/*
 * Keeps the rider groups and the active group id for the whole process. The single instance loads
 * them from SharedPreferences when it is constructed, and save() rewrites the full JSON array
 * after each change. Create, join and setActiveGroup clear the isActive flag on the other groups,
 * set activeGroupId, save, and then notify the single listener. Callers that change GroupInfo
 * fields directly must call persist(), because the getters hand out the shared objects.
 */
package com.weldero.nav.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the local group state — persistent storage of groups
 * and the currently active group.
 */
public class GroupManager {
    private static final String TAG = "GroupManager";
    /**
     * One preferences file holds both the serialized group array and the active id, and save()
     * writes the two together through one editor.
     */
    private static final String PREFS = "weldero_groups";
    private static final String KEY_GROUPS = "groups_json";
    private static final String KEY_ACTIVE_GROUP = "active_group_id";

    /**
     * Created lazily by getInstance and then reused. Because construction calls load(), the state
     * matches the stored data before any other call runs.
     */
    private static GroupManager instance;
    private Context context;
    private List<GroupInfo> groups = new ArrayList<>();
    /**
     * -1 means that no group is selected, and load() uses it as the default. generateGroupId only
     * yields 1..65534, so -1 cannot equal a generated id.
     */
    private int activeGroupId = -1;
    /**
     * There is only one listener slot, so setListener replaces any earlier listener. It is called
     * synchronously, after the save, in createGroup, joinGroupFromBle and setActiveGroup.
     */
    private OnGroupChangedListener listener;

    public interface OnGroupChangedListener {
        void onActiveGroupChanged(GroupInfo newActiveGroup);
    }

    private GroupManager(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // the caller's Activity or Service.
        this.context = context.getApplicationContext();
        load();
    }

    /**
     * Synchronized so that two threads cannot both construct the instance. After the first call
     * the context argument is ignored.
     */
    public static synchronized GroupManager getInstance(Context context) {
        if (instance == null) {
            instance = new GroupManager(context);
        }
        return instance;
    }

    public void setListener(OnGroupChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Create a new group. The creator becomes the owner.
     */
    public GroupInfo createGroup(String name) {
        int groupId = GroupInfo.generateGroupId();
        GroupInfo group = new GroupInfo(groupId, name);
        group.isActive = true;
        // Set creator as owner
        String myId = UserProfile.getInstance(context).getDeviceId();
        // The local device id serves as owner id and member id. The stored username is that same
        // id, so display names show the raw id until it is renamed.
        group.ownerDeviceId = myId;
        group.myRole = GroupInfo.ROLE_OWNER;
        // Add self to member names
        group.setMemberName(myId, UserProfile.getInstance(context).getDeviceId());
        // Ensure self is in memberIds
        if (!group.memberIds.contains(myId)) {
            group.memberIds.add(myId);
        }
        // Deactivate other groups
        for (GroupInfo g : groups) {
            g.isActive = false;
        }
        groups.add(group);
        activeGroupId = groupId;
        save();

        // The listener runs after save(), so it sees a state that is already persisted.
        if (listener != null) listener.onActiveGroupChanged(group);
        Log.i(TAG, "Created group: " + group.getShareCode() + " (" + name + ") as OWNER");
        return group;
    }

    /**
     * Join an existing group by scanned ID.
     */
    public GroupInfo joinGroupFromBle(int groupId, String groupName, String riderName, String riderAddress) {
        // Ids of zero or less are rejected with null, and nothing is stored or notified.
        if (groupId <= 0) return null;

        String myId = UserProfile.getInstance(context).getDeviceId();
        String myName = UserProfile.getInstance(context).getDeviceId();

        // Check if we have this group
        GroupInfo existing = null;
        for (GroupInfo g : groups) {
            if (g.groupId == groupId) {
                existing = g;
                break;
            }
        }

        // For a group that is already known, only the advertising rider is merged in. The stored
        // name and owner are kept, and the scanned groupName is ignored.
        if (existing != null) {
            // Already a member — add the rider as member
            if (riderAddress != null && !riderAddress.isEmpty()) {
                if (!existing.memberIds.contains(riderAddress)) {
                    existing.memberIds.add(riderAddress);
                }
                if (riderName != null && !riderName.isEmpty()) {
                    existing.setMemberName(riderAddress, riderName);
                }
            }
            // setActiveGroup saves and notifies, which also persists the member changes made just
            // above.
            setActiveGroup(existing);
            return existing;
        }

        // Create new group locally as a member
        GroupInfo group = new GroupInfo(groupId, groupName);
        group.isActive = true;
        group.myRole = GroupInfo.ROLE_MEMBER;
        // The rider that advertised the group is recorded as owner. A null address becomes "" so
        // that save() never writes a null owner.
        group.ownerDeviceId = riderAddress != null ? riderAddress : "";
        // Add self to member names
        group.setMemberName(myId, myName);
        if (!group.memberIds.contains(myId)) {
            group.memberIds.add(myId);
        }
        // Add rider as member
        if (riderAddress != null && !riderAddress.isEmpty()) {
            if (!group.memberIds.contains(riderAddress)) {
                group.memberIds.add(riderAddress);
            }
            if (riderName != null && !riderName.isEmpty()) {
                group.setMemberName(riderAddress, riderName);
            }
        }
        // Deactivate other groups
        for (GroupInfo g : groups) {
            g.isActive = false;
        }
        groups.add(group);
        activeGroupId = groupId;
        save();

        if (listener != null) listener.onActiveGroupChanged(group);
        Log.i(TAG, "Joined group via BLE: " + group.getShareCode() + " (" + groupName + ") as MEMBER, rider=" + riderName);
        return group;
    }

    /**
     * Groups are matched by groupId, not by reference. If no group in the list has this id, every
     * flag ends false, and getActiveGroup then falls back to the first group.
     */
    public void setActiveGroup(GroupInfo group) {
        for (GroupInfo g : groups) {
            g.isActive = (g.groupId == group.groupId);
        }
        activeGroupId = group.groupId;
        save();
        if (listener != null) listener.onActiveGroupChanged(group);
    }

    /**
     * GroupInfo does not override equals, so remove() only drops this exact object. If the list
     * becomes empty, activeGroupId keeps the old id, and the next getActiveGroup builds a default
     * group.
     */
    public void removeGroup(GroupInfo group) {
        groups.remove(group);
        if (group.groupId == activeGroupId) {
            // Activate first available
            if (!groups.isEmpty()) {
                setActiveGroup(groups.get(0));
            }
        }
        // Needed for removing an inactive group. When the removed group was active, setActiveGroup
        // has already saved once.
        save();
    }

    /**
     * Get the currently active group, or create a default one if none exists.
     */
    public GroupInfo getActiveGroup() {
        for (GroupInfo g : groups) {
            if (g.groupId == activeGroupId) return g;
        }
        // No active group — create default
        if (groups.isEmpty()) {
            int id = GroupInfo.generateGroupId();
            GroupInfo def = new GroupInfo(id, "Мои райдеры");
            def.isActive = true;
            // Creator is owner of the default group
            String myId = UserProfile.getInstance(context).getDeviceId();
            def.ownerDeviceId = myId;
            def.myRole = GroupInfo.ROLE_OWNER;
            def.setMemberName(myId, UserProfile.getInstance(context).getDeviceId());
            if (!def.memberIds.contains(myId)) {
                def.memberIds.add(myId);
            }
            groups.add(def);
            activeGroupId = id;
            save();
            return def;
        }
        return groups.get(0);
    }

    public int getActiveGroupId() {
        return activeGroupId;
    }

    /**
     * Returns a copy, so callers cannot add or remove groups in the list. The GroupInfo objects
     * are shared, so edits to them need persist().
     */
    public List<GroupInfo> getAllGroups() {
        return new ArrayList<>(groups);
    }

    /**
     * Add a member to the active group (by address).
     * No-op if the member was explicitly removed.
     */
    public void addMemberToActive(String deviceId) {
        // getActiveGroup may create and save a default group, so adding a member to an empty state
        // first creates that group.
        GroupInfo active = getActiveGroup();
        if (active == null) return;
        // Don't re-add explicitly removed members
        if (active.removedMemberIds != null && active.removedMemberIds.contains(deviceId)) return;
        // Saves only when the member list actually changed.
        if (!active.memberIds.contains(deviceId)) {
            active.memberIds.add(deviceId);
            save();
        }
    }

    /**
     * Add a member with name to the active group.
     * No-op if the member was explicitly removed.
     */
    public void addMemberToActive(String deviceId, String username) {
        GroupInfo active = getActiveGroup();
        if (active == null) return;
        // Don't re-add explicitly removed members
        if (active.removedMemberIds != null && active.removedMemberIds.contains(deviceId)) return;
        if (!active.memberIds.contains(deviceId)) {
            active.memberIds.add(deviceId);
        }
        // The username is refreshed even for an existing member, and the save below runs
        // unconditionally to persist that rename.
        if (username != null && !username.isEmpty()) {
            active.setMemberName(deviceId, username);
        }
        save();
    }

    /**
     * Remove a member from the active group.
     */
    public void removeMemberFromActive(String deviceId) {
        GroupInfo active = getActiveGroup();
        if (active != null) {
            // removeMember also adds the id to removedMemberIds, which blocks later automatic
            // re-adds.
            active.removeMember(deviceId);
            save();
        }
    }

    // ── Persistence ──

    /** Public save — call after mutating group member lists from outside. */
    public void persist() { save(); }

    /**
     * isActive is not written; load() rebuilds it from the stored active id. Any exception is
     * logged and swallowed, so memory and storage can then diverge.
     */
    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (GroupInfo g : groups) {
                JSONObject obj = new JSONObject();
                obj.put("id", g.groupId);
                obj.put("name", g.name);
                obj.put("color", g.color);
                obj.put("created", g.createdAt);
                obj.put("pin", g.pairingPin);
                obj.put("ownerDeviceId", g.ownerDeviceId);
                obj.put("myRole", g.myRole);
                JSONArray members = new JSONArray();
                for (String m : g.memberIds) members.put(m);
                obj.put("members", members);
                // Save member names (username)
                JSONArray memberNames = new JSONArray();
                for (String mn : g.memberNames) memberNames.put(mn);
                obj.put("memberNames", memberNames);
                // Save custom names
                JSONArray customNames = new JSONArray();
                for (String cn : g.customNames) customNames.put(cn);
                obj.put("customNames", customNames);
                // Save custom colors
                JSONArray customColors = new JSONArray();
                for (String cc : g.customColors) customColors.put(cc);
                obj.put("customColors", customColors);
                // Save removed member IDs
                JSONArray removed = new JSONArray();
                for (String rm : g.removedMemberIds) removed.put(rm);
                obj.put("removedMemberIds", removed);
                arr.put(obj);
            }
            // apply() writes asynchronously. Both keys go through one editor, so they are
            // committed together.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_GROUPS, arr.toString())
                    .putInt(KEY_ACTIVE_GROUP, activeGroupId)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save groups", e);
        }
    }

    private void load() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read before the groups because each group's isActive flag is derived from this id during
        // parsing.
        activeGroupId = prefs.getInt(KEY_ACTIVE_GROUP, -1);

        String json = prefs.getString(KEY_GROUPS, null);
        groups.clear();
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // id and name are required, and getInt or getString throw if either is
                    // missing. The catch is outside the loop, so groups parsed before a bad entry
                    // stay loaded and the rest are dropped.
                    GroupInfo g = new GroupInfo(obj.getInt("id"), obj.getString("name"));
                    g.color = obj.optInt("color", 0xFF2DD4BF);
                    g.createdAt = obj.optLong("created", System.currentTimeMillis());
                    // A missing pin becomes "0000" and replaces the pin the constructor derived
                    // from the id.
                    g.pairingPin = obj.optString("pin", "0000");
                    g.ownerDeviceId = obj.optString("ownerDeviceId", "");
                    g.myRole = obj.optString("myRole", GroupInfo.ROLE_MEMBER);
                    g.isActive = (g.groupId == activeGroupId);
                    JSONArray members = obj.optJSONArray("members");
                    if (members != null) {
                        for (int j = 0; j < members.length(); j++) {
                            // Entries are appended to the empty lists the constructor created, in
                            // saved order, so the "id:value" pairs keep their first-match lookup
                            // order.
                            g.memberIds.add(members.getString(j));
                        }
                    }
                    // Load member names
                    JSONArray memberNames = obj.optJSONArray("memberNames");
                    if (memberNames != null) {
                        for (int j = 0; j < memberNames.length(); j++) {
                            g.memberNames.add(memberNames.getString(j));
                        }
                    }
                    // Load custom names
                    JSONArray customNames = obj.optJSONArray("customNames");
                    if (customNames != null) {
                        for (int j = 0; j < customNames.length(); j++) {
                            g.customNames.add(customNames.getString(j));
                        }
                    }
                    // Load custom colors
                    JSONArray customColorsArr = obj.optJSONArray("customColors");
                    if (customColorsArr != null) {
                        for (int j = 0; j < customColorsArr.length(); j++) {
                            g.customColors.add(customColorsArr.getString(j));
                        }
                    }
                    // Load removed member IDs
                    JSONArray removed = obj.optJSONArray("removedMemberIds");
                    if (removed != null) {
                        for (int j = 0; j < removed.length(); j++) {
                            g.removedMemberIds.add(removed.getString(j));
                        }
                    }
                    groups.add(g);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to load groups", e);
            }
        }
    }
}
