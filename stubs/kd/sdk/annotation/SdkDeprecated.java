// Stand-in for the host platform: marks a method kept only for older callers.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkDeprecated {
}
