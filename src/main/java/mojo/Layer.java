/*
 * Base screen with empty lifecycle, draw and input hooks for subclasses, plus back navigation to a
 * target layer or out of the game.
 */
package mojo;

public class Layer extends ResourceList
{
    public Layer target;

    public void onStart() {
    }

    public void onStop() {
    }

    public void update() {
    }

    public void draw() {
    }

    protected void goBack()
    {
        if (target == null) {
            Platform.quitGame();
        }
        else {
            SceneManager.instance.onBack();
            SceneManager.instance.setScene(target);
        }
    }

    public void onKeyDown(int key) {
    }

    public void onKeyUp(int key)
    {
        // Key 2 always goes back; key 1 goes back only when a target layer exists.
        if (key == 2 || (key == 1 && target != null))
        {
            goBack();
        }
    }

    public void onPress(int x, int y) {
    }

    public void onRelease(int x, int y) {
    }

    public void onDrag(int x, int y) {
    }
}
