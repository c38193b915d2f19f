/*
 * Thin wrappers over android.util.Log, one per level, that write nothing when SdkCore.isTablet is
 * set or AppUtils.isRelease() returns true. The tag is "TD.LOG " followed by the caller's simple
 * class name, so caller must not be null. Only info splits long text.
 */
package app.ui;

import android.util.Log;

import com.gardafen.members.sdk.SdkCore;

public final class DebugLog
{
    public static void debug(Object caller, String text)
    {
        if (!SdkCore.isTablet && !AppUtils.isRelease())
        {
            Log.d("TD.LOG " + caller.getClass().getSimpleName(), text);
        }
    }

    public static void error(Object caller, String text)
    {
        if (!SdkCore.isTablet && !AppUtils.isRelease())
        {
            Log.e("TD.LOG " + caller.getClass().getSimpleName(), text);
        }
    }

    public static void info(Object caller, String text)
    {
        if (!SdkCore.isTablet && !AppUtils.isRelease())
        {
            // Text longer than 4000 characters is logged in numbered chunks. For example, 9000
            // characters give chunkCount 2, so chunks 0, 1 and 2 cover characters 0–4000,
            // 4000–8000 and 8000–9000, each prefixed "chunk i of 2:".
            if (text.length() > 4000)
            {
                int maxLogSize = 4000;
                int logStringLength = text.length();
                int chunkCount = logStringLength / maxLogSize;

                for(int i = 0; i <= chunkCount; ++i)
                {
                    int end = (i + 1) * maxLogSize;
                    // The last chunk uses substring(start) because its computed end would run past
                    // the string's length.
                    if (end >= text.length())
                    {
                        Log.i("TD.LOG " + caller.getClass().getSimpleName(), "chunk " + i + " of " + chunkCount + ":" + text.substring(i * maxLogSize));
                    }
                    else
                    {
                        Log.i("TD.LOG " + caller.getClass().getSimpleName(), "chunk " + i + " of " + chunkCount + ":" + text.substring(i * maxLogSize, end));
                    }
                }
            }
            else
            {
                Log.i("TD.LOG " + caller.getClass().getSimpleName(), text);
            }
        }
    }

    public static void verbose(Object caller, String text)
    {
        if (!SdkCore.isTablet && !AppUtils.isRelease())
        {
            Log.v("TD.LOG " + caller.getClass().getSimpleName(), text);
        }
    }

    public static void warn(Object caller, String text)
    {
        if (!SdkCore.isTablet && !AppUtils.isRelease())
        {
            Log.w("TD.LOG " + caller.getClass().getSimpleName(), text);
        }
    }
}
