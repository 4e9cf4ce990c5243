package net.brinevio.everlands;

/**
 * Base component whose isFinished never ends by itself; subclasses override.
 */
public class Actor extends Component {
   Handler handler;

   public boolean isFinished() {
      return false;
   }

   public void reset() {
   }

   @Override
   public void start() {
   }

   @Override
   public void stop() {
   }
}
