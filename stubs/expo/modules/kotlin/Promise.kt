// Stand-in for the Expo module API (expo-modules-core), which runs only inside React Native's host.
package expo.modules.kotlin

import android.content.Context

/** The JavaScript promise an async function settles; the host hands one in with each call. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** What the host shares with its modules; [reactContext] is null once the React context is lost. */
class AppContext(val reactContext: Context?)
