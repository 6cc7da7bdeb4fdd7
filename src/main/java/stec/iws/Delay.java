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
         deadline = startTime + this.seconds*1000;
      }
   }

   public final int getSecondsRemaining() {

      if (seconds == -1) {
         return -1;
      }
      else {
         // Whole seconds, truncated: 1999 ms left reads as 1. A past deadline reads as 0, never
         // negative.
         int secondsRemaining = (int)((deadline-System.currentTimeMillis())/1000);
         if (secondsRemaining > 0) {
            return secondsRemaining;
         }
         else {
            return 0;
         }
      }
   }
}
