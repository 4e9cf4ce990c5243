package net.brinevio.everlands;

/**
 * Base of the pooled effects; an effect is kept while isAlive is true, which subclasses override.
 */
public class Actor extends Component {
   Handler handler;

   public boolean isAlive() {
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
