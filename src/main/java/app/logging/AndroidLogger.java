/*
 * Implements Logger by forwarding each call to android.util.Log at the matching priority and
 * returning Log's int result. Every argument goes through Kotlin's null checks first, so a null
 * tag, message or throwable throws before anything is logged.
 */
package app.logging;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidLogger implements Logger {
   @Override
   public int warnWithThrowable(String tag, String msg, Throwable tr) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      Intrinsics.checkNotNullParameter(tr, "tr");
      return Log.w(tag, msg, tr);
   }

   @Override
   public int info(String tag, String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      return Log.i(tag, msg);
   }

   @Override
   public int error(String tag, String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      return Log.e(tag, msg);
   }

   /**
    * Same as error, with the throwable's stack trace added by Log.
    */
   @Override
   public int errorWithThrowable(String tag, String msg, Throwable tr) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      Intrinsics.checkNotNullParameter(tr, "tr");
      return Log.e(tag, msg, tr);
   }

   @Override
   public int warn(String tag, String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      return Log.w(tag, msg);
   }

   @Override
   public int debug(String tag, String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      return Log.d(tag, msg);
   }
}
