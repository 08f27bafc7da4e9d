/*
 * Keeps a fixed set of route names and answers whether a given name belongs to it, so any route
 * not listed here, and null, is refused.
 */
package com.dorderia.manager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The only endpoints the app's token may reach.
 */
final class ApiRoutes {
    /**
     * The set is wrapped as unmodifiable, so its contents cannot change at runtime, and membership
     * is an exact, case-sensitive string match: "List" or "list " is rejected.
     */
    private static final Set<String> ALLOWED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "account_delete", "app_version", "action", "barcode_lookup", "catalog_form", "catalog_options", "catalog_save", "contact_from_text", "contact_save", "detail", "document", "draft",
            "ecommerce", "gallery_photo", "gallery_save",
            "inventory_form", "inventory_save", "kargo_bulk", "kargo_form_settings", "kargo_image", "kargo_image_draft", "kargo_intake_create", "kargo_intake_decide",
            "kargo_intake_pdf", "kargo_intake_preview", "kargo_intake_report", "kargo_parse", "ledger", "list",
            "login", "logout", "money_form", "money_options", "money_save",
            "options", "order_form", "order_from_text", "order_save",
            "overview", "push_register", "remove", "remove_options", "push_unregister", "push_test", "partner_export", "partner_invoice", "partner_message", "partner_workspace", "pair_login",
            "payment_form", "payment_save", "reports", "search_all",
            "stock_form", "stock_locations", "stock_quants", "stock_save", "stock_validate", "team", "team_activity", "team_device_revoke", "team_invite", "team_link", "team_member", "team_overview", "team_remove", "team_restore", "team_role", "team_update",
            "today_kargo_send_all", "today_morning", "today_reminders", "today_reorder", "totp", "vendor_form", "vendor_save",
            "web_order_form", "web_order_save", "website_form", "website_index", "website_save")));

    /**
     * Null short-circuits to false before the set is consulted.
     */
    static boolean allowed(String route) { return route != null && ALLOWED.contains(route); }
}
