package stec.iws;

public final class Delay {

   long startTime,deadline;
   int seconds;

   /**
    * A seconds value of -1 means no deadline, and getSecondsRemaining then always returns -1.
    */
   public Delay(int seconds) {

      this.seconds = seconds;
      if (this.seconds != -1) {
         startTime = System.currentTimeMillis();
         deadline = startTime + this.seconds*Constants.SECOND;
      }
   }

   public final int getSecondsRemaining() {

      if (seconds == -1) {
         return -1;
      }
      else {
         // Whole seconds, rounded up, so 0 (which ServletManager takes as the end of the delay)
         // comes only once the deadline has passed: 1001 ms left reads as 2. Never negative.
         int secondsRemaining = (int)((deadline-System.currentTimeMillis()+Constants.SECOND-1)/Constants.SECOND);
         if (secondsRemaining > 0) {
            return secondsRemaining;
         }
         else {
            return 0;
         }
      }
   }
}
