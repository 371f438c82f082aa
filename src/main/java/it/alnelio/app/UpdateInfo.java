/*
 * Parses and validates an update descriptor given as JSON text into an immutable value that says
 * whether a newer build is offered. parse throws on malformed or mismatched input, so a caller
 * gets either a checked object or an exception.
 */
package it.alnelio.app;

import org.json.JSONObject;

final class UpdateInfo {
    final boolean enabled; final int code; final String name; final String notes;

    private UpdateInfo(boolean enabled, int code, String name, String notes) {
        this.enabled = enabled; this.code = code; this.name = name; this.notes = notes;
    }

    /**
     * A disabled descriptor is never newer.
     */
    boolean isNewer(int installed) { return enabled && code > installed; }

    static UpdateInfo parse(String raw) throws Exception {
        JSONObject json = new JSONObject(raw);
        Object enabledValue = json.get("enabled");
        if (!(enabledValue instanceof Boolean)) throw new IllegalArgumentException("Invalid enabled field");
        boolean enabled = (Boolean) enabledValue;
        // When disabled, the remaining fields are neither read nor checked.
        if (!enabled) return new UpdateInfo(false, 0, "", "");
        if (!"it.alnelio.app".equals(json.getString("packageName")))
            throw new IllegalArgumentException("Invalid app identity");
        Object codeValue = json.get("versionCode");
        // Only integral JSON numbers are accepted; a fractional value or a quoted string is
        // rejected.
        if (!(codeValue instanceof Integer) && !(codeValue instanceof Long))
            throw new IllegalArgumentException("Invalid version");
        long parsedCode = ((Number) codeValue).longValue();
        // The range 1 to Integer.MAX_VALUE lets the cast to int in the constructor call keep the
        // value unchanged.
        if (parsedCode < 1 || parsedCode > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid version");
        String name = json.getString("versionName").trim();
        if (name.isEmpty() || name.length() > 40)
            throw new IllegalArgumentException("Invalid version name");
        String notes = json.optString("notes", "").trim();
        // Overlong notes are truncated to 400 characters rather than rejected.
        if (notes.length() > 400) notes = notes.substring(0, 400);
        return new UpdateInfo(true, (int) parsedCode, name, notes);
    }
}
