// Stand-in for the host platform: the button that closed a confirm box (OK comes back as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
