package com.weldero.nav.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class representing a rider group.
 */
public class GroupInfo {
    public static final String ROLE_OWNER = "owner";
    public static final String ROLE_MEMBER = "member";

    /**
     * Generated IDs lie in 1..65534. Share codes and parsing keep 16 bits.
     */
    public int groupId;       // 16-bit
    public String name;
    public int color;
    public List<String> memberIds;
    public long createdAt;
    public boolean isActive;
    public String pairingPin;  // e.g. "1234"
    public String ownerDeviceId;  // device that owns the group
    public String myRole;  // "owner" or "member"

    // Locally assigned custom names: memberIds paired with local overrides
    // Format: "memberId:customName" stored in saved JSON
    public List<String> customNames;

    // Locally assigned custom colors: "memberId:colorValue"
    public List<String> customColors;

    // Member names (username): "memberId:username"
    public List<String> memberNames;

    // Removed members: memberIds kept here after removal prevent re-adding
    public List<String> removedMemberIds;

    public GroupInfo(int groupId, String name) {
        this.groupId = groupId;
        this.name = name;
        // Opaque ARGB. load() uses the same value as its default.
        this.color = 0xFF2DD4BF; // default teal
        this.memberIds = new ArrayList<>();
        this.createdAt = System.currentTimeMillis();
        this.isActive = false;
        // The PIN is the last four decimal digits, zero-padded: 12345 gives "2345" and 42 gives
        // "0042". Different IDs can share a PIN. load() overwrites this value with the stored one.
        this.pairingPin = String.format("%04d", groupId % 10000);
        this.ownerDeviceId = "";
        this.myRole = ROLE_MEMBER;
        this.memberNames = new ArrayList<>();
        this.customNames = new ArrayList<>();
        this.customColors = new ArrayList<>();
        this.removedMemberIds = new ArrayList<>();
    }

    /**
     * Generate a random non-zero 16-bit group ID.
     */
    public static int generateGroupId() {
        // Math.random() stays below 1, so the cast yields 0..65533 and +1 shifts that range; 0 and
        // 0xFFFF never come out.
        return (int)(Math.random() * 65534) + 1; // 1..65534
    }

    public String getShareCode() {
        // Four uppercase hex digits, e.g. 4660 gives "1234". Every ID up to 0xFFFF fits.
        return String.format("%04X", groupId);
    }

    public static int parseShareCode(String code) {
        try {
            // Only NumberFormatException is caught. The mask keeps the low 16 bits, so "-1" parses
            // to 0xFFFF and "12345" to 0x2345.
            int val = Integer.parseInt(code.trim(), 16);
            return val & 0xFFFF; // Always 16-bit
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isOwner() {
        return ROLE_OWNER.equals(myRole);
    }

    /**
     * Get display name for a member. Priority: stored username > deviceId.
     */
    public String getMemberDisplayName(String memberId) {
        // Check stored memberNames
        for (String entry : memberNames) {
            // The limit of 2 splits at the first colon only, so a username may itself contain
            // colons. The first matching entry wins.
            String[] parts = entry.split(":", 2);
            if (parts.length == 2 && parts[0].equals(memberId)) {
                return parts[1];
            }
        }
        // Fallback to deviceId as-is
        return memberId;
    }

    /**
     * Set a rider's username.
     */
    public void setMemberName(String memberId, String username) {
        // Removing by prefix leaves at most one entry per member before the new one is added.
        memberNames.removeIf(n -> n.startsWith(memberId + ":"));
        memberNames.add(memberId + ":" + username);
    }

    public String getCustomName(String memberId) {
        for (String entry : customNames) {
            String[] parts = entry.split(":", 2);
            if (parts.length == 2 && parts[0].equals(memberId)) {
                return parts[1];
            }
        }
        return null;
    }

    public void setCustomName(String memberId, String customName) {
        customNames.removeIf(n -> n.startsWith(memberId + ":"));
        // A null or empty name only clears the override.
        if (customName != null && !customName.isEmpty()) {
            customNames.add(memberId + ":" + customName);
        }
    }

    public int getCustomColor(String memberId) {
        for (String entry : customColors) {
            String[] parts = entry.split(":", 2);
            if (parts.length == 2 && parts[0].equals(memberId)) {
                try {
                    // Returns 0 (transparent, never a picked color) both when no entry exists and
                    // when the stored value is not an integer; opaque white is -1 and is a color.
                    return Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public void setCustomColor(String memberId, int color) {
        customColors.removeIf(n -> n.startsWith(memberId + ":"));
        customColors.add(memberId + ":" + color);
    }

    /**
     * Get best display name for a member (custom > stored > raw).
     */
    public String getBestDisplayName(String memberId) {
        // The custom name wins, then the stored username, then the raw ID.
        String custom = getCustomName(memberId);
        if (custom != null && !custom.isEmpty()) return custom;
        return getMemberDisplayName(memberId);
    }

    /**
     * Remove a member and remember them so they aren't re-added.
     */
    public void removeMember(String memberId) {
        memberIds.remove(memberId);
        // Keeps removedMemberIds free of duplicates. The member stays listed there after removal.
        if (!removedMemberIds.contains(memberId)) {
            removedMemberIds.add(memberId);
        }
    }

    public int getMemberCount() {
        return memberIds.size();
    }

    public String getRoleDisplayString() {
        return isOwner() ? "Владелец" : "Участник";
    }

    @Override
    public String toString() {
        String roleTag = isOwner() ? " \uD83D\uDC51" : "";
        return name + " [" + getShareCode() + "] (" + getMemberCount() + " уч.)" + roleTag;
    }
}
