/*
 * Stand-in for the AIHelp SDK's publishing regions (an AAR the build cannot use).
 */
package net.aihelp.config.enums;

public enum PublishCountryOrRegion {
    IN, CN
}
