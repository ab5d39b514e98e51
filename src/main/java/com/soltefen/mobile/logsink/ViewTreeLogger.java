/*
 * Logs the class name of each visited view at level 'd', indented by one space for every
 * "internalTraverse" frame on the current thread's stack.
 */
package com.soltefen.mobile.logsink;

import android.view.View;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ViewVisitor;

public class ViewTreeLogger extends ViewVisitor.ViewVisitorBase {

  public final StringBuilder indent = new StringBuilder();
  public final Logger logger;

  public ViewTreeLogger(Logger logger){
    this.logger = logger;
  }

  @Override
  public ViewVisitor.VisitResult visitView(final View v) {
    // The builder is reused and reset on each call; depth comes from stack frames, so it follows
    // the traversal's recursion rather than any view property.
    indent.setLength(0);
    final StackTraceElement[] le = Thread.currentThread().getStackTrace();
    int depth = 0;
    for (final StackTraceElement e : le) {
      if (e.getMethodName().contains("internalTraverse")) {
        ++depth;
      }
    }
    for (int i = 0; i < depth; ++i) {
      indent.append(" ");
    }
    indent.append(v.getClass().getName());
    logger.log('d', indent.toString());
    // Returning Continue lets the traversal visit the whole tree.
    return ViewVisitor.VisitResult.Continue;
  }
}
