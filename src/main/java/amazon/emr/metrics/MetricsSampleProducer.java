/*
 * Drives MetricsSaver with random sample data: building one starts a new Timer that runs this task
 * every millisecond, and each run sends zero or one sample under each of two names. Randomly
 * chosen add methods exercise values, errors and contexts. producedCount adds up the samples sent,
 * and it is updated on the timer thread.
 */
package amazon.emr.metrics;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MetricsSampleProducer extends TimerTask {
  static final Logger logger = LoggerFactory.getLogger(MetricsSampleProducer.class);

  Random rand;
  int producedCount;

  public MetricsSampleProducer() {
    super();
    logger.info("MetricsSampleProducer started");

    rand = new Random();
    producedCount = 0;

    Timer timer = new Timer();
    timer.scheduleAtFixedRate(this, 0, 1);
  }

  @Override
  public void run() {
    try {
      producedCount += produceSeveral("SampleTestA");
      producedCount += produceSeveral("SampleTestB");
    } catch (Exception e) {
      logger.info("MetricsSampleProducer exception {}", e);
    }
  }

  public int getProducedCount() {
    return producedCount;
  }

  String getSampleError() {
    // nextInt(6) gives 0..5, so SampleError1 comes back one time in six, SampleError2 (1 or 2) two
    // in six, and SampleError3 (3..5) three in six.
    int r = rand.nextInt(6);
    if (r == 0) return "SampleError1";
    if (r <= 2) return "SampleError2";
    return "SampleError3";
  }

  int produceSeveral(String name) throws Exception {
    // count is 0 or 1, so a call sends at most one sample. type is drawn once per call, and 15 of
    // its 20 values (5..19) fall to the plain addValue branch.
    int count = rand.nextInt(2);
    int type = rand.nextInt(20);
    String context = "sample context";

    for (int i = 0; i < count; i++) {
      long value = getRandomInt();
      String error = getSampleError();

      switch (type) {
        case 0:
          MetricsSaver.addError(name, error);
          break;
        case 1:
          MetricsSaver.addError(name, error, context);
          break;
        case 2:
          MetricsSaver.addValueWithError(name, value, error);
          break;
        case 3:
          MetricsSaver.addValueWithError(name, value, error, context);
          break;
        case 4:
          MetricsSaver.addValue(name, value, context);
          break;
        default:
          MetricsSaver.addValue(name, value);
      }
    }

    return count;
  }

  int getRandomInt() {
    // The Gaussian has mean 1.0 and spread 0.6, is clamped at 0 and is scaled by 1000; g = 1.3
    // gives 1300, and any negative draw gives 0.
    double g = 1.0 + 0.6 * rand.nextGaussian();
    if (g < 0) g = 0;
    return (int) (g * 1000.0);
  }
}
