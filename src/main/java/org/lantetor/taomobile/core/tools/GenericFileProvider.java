/*
 * Subclasses the support-library FileProvider without adding or overriding anything.
 */
package org.lantetor.taomobile.core.tools;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
