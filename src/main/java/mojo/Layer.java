package mojo;

public class Layer extends ResourceList
{
    public Layer target;

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    protected void refresh()
    {
        if (target == null) {
            Platform.updateGame();
        }
        else {
            SceneManager.instance.onPause();
            SceneManager.instance.setScene(target);
        }
    }

    public void onAction(int action) {
    }

    public void onEvent(int action)
    {
        if (action == 2 || (action == 1 && target != null))
        {
            refresh();
        }
    }

    public void onMove(int x, int y) {
    }

    public void onHover(int t, int x) {
    }

    public void onTouch(int action, int pointerId) {
    }
}
