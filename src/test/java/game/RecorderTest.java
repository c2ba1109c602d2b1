package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The saved game in the phone's record store.
 */
public class RecorderTest {

  @Test
  public void aNewStoreOpensStagesZeroAndOneAndKeepsWhatIsSaved() {
    Phone.start(IdleMidlet.class.getName());
    Recorder.initRecorder();
    for (int i = 0; i <= 10; i++) {
      assertEquals("record " + i, i == 8 ? 2 : 0, Recorder.getRecord(i));
    }
    Recorder.saveRecord(3, (byte) 1);
    Recorder.saveRecord(10, (byte) 4);
    // Opened again, as by the next start of the program.
    Recorder.initRecorder();
    assertEquals(1, Recorder.getRecord(3));
    assertEquals(4, Recorder.getRecord(10));
    assertEquals(2, Recorder.getRecord(8));
  }
}
