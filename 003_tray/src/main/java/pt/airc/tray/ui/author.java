/*
 * Declares an empty annotation type with no members and default class-file retention.
 */
package pt.airc.tray.ui;

public @interface author {

}
