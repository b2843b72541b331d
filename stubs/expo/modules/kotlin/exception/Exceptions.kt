// Stand-in for the Expo module API (expo-modules-core), which runs only inside React Native's host.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : RuntimeException("The React context has been lost")
}
