/*
 * Listener for text input, told separately of each change and of the final submission.
 */
package app.callback;

public interface TextCallback
{
    void onTextChanged (String text);

    void onTextSubmitted (String text);
}
