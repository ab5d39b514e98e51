/*
 * Empty type with no fields or methods.
 */
package com.soltefen.mobile.webview.event;

public class DomEventError {
}
