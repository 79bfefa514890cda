/* Stand-in for Cordova's plugin type, used by the host activities as a type only. */
package org.apache.cordova.api;

public interface IPlugin {
}
