/*
 * Checks the order and timing of boot tasks on a BootManager singleton. Before each test, the
 * singleton is reset so that each test configures its own manager. Every executor runs tasks
 * inline, so every task is finished by the time onTrigger returns. The task monitor adds each
 * finished task's short name to the static list, which the assertions read. Each test adds its
 * tasks, calls loadBootTasks and then fires triggers.
 */
package com.bytedance.ttgame.library.boot_manager;

import static org.junit.Assert.assertEquals;

import com.bytedance.ttgame.core.SdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Boot tasks: each runs once, when all the triggers it waits for have come, after the tasks it
 * depends on; a dependency on a task that is not there (its module is not in the build) is none,
 * and tasks that depend on each other in a cycle have no order and still run, in no set order.
 */
@RunWith(RobolectricTestRunner.class)
public class BootManagerTest {
    /** The tasks that finished, in order, as the task monitor hears of them. */
    private static final List<String> finished = new ArrayList<>();

    @Before
    public void newManager() throws Exception {
        // The static sInstance is cleared by reflection so that the previous test's manager and
        // its tasks are dropped. The finished list is static as well, so it is emptied here too.
        Field instance = BootManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        finished.clear();
    }

    @Test
    public void tasksRunAfterTheirDependenciesOnceTheirTriggersCame() {
        BootManager manager = configured();
        // Tasks are added in the reverse of their dependency order, so the order in finished can
        // only come from dependOns.
        manager.addTask(Third.class);
        manager.addTask(Second.class);
        manager.addTask(First.class);
        manager.loadBootTasks();

        // Trigger 1 alone is expected to run First and then Second. Third waits because its mask
        // 1|2 = 3 also needs bit 2.
        manager.onTrigger(1);
        assertEquals(Arrays.asList("First", "Second"), finished);

        manager.onTrigger(2);
        // The list ends with a single Third, so this second trigger 1 reruns neither First nor
        // Second.
        manager.onTrigger(1);
        assertEquals(Arrays.asList("First", "Second", "Third"), finished);
    }

    @Test
    public void tasksInACycleStillRun() {
        BootManager manager = configured();
        manager.addTask(Chicken.class);
        manager.addTask(Egg.class);
        manager.loadBootTasks();

        manager.onTrigger(1);
        // A cycle gives no set order, so the list is sorted before it is compared.
        Collections.sort(finished);
        assertEquals(Arrays.asList("Chicken", "Egg"), finished);
    }

    private static BootManager configured() {
        // The calling thread runs each task, so the monitor has recorded the task before control
        // returns to the test.
        Executor direct = Runnable::run;
        BootManager manager = BootManager.getInstance();
        // The monitor's name holds the nested class's binary name: "...BootManagerTest$Second"
        // becomes "Second". With no '$', lastIndexOf gives -1 and substring(0) keeps the whole
        // name.
        manager.config(new BootConfig.Builder()
                .mainExecutor(direct)
                .serialExecutor(direct)
                .idleExecutor(direct)
                .context(RuntimeEnvironment.getApplication())
                .sdkConfig(new SdkConfig())
                .setTaskMonitorImpl((name, cost, runOn, triggerOn) -> finished.add(name.substring(name.lastIndexOf('$') + 1)))
                .build());
        return manager;
    }

    public static class First extends BootTask {
        public First(SubModuleContext context) {
            super(context);
        }

        @Override
        public void init() {
        }
    }

    /** Runs on the serial executor. */
    public static class Second extends BootTask {
        public Second(SubModuleContext context) {
            super(context);
        }

        @Override
        public void init() {
        }

        @Override
        protected List<String> dependOns() {
            // The second name is a class that is not on the classpath. The test expects Second to
            // run right after First anyway.
            return Arrays.asList(First.class.getName(), "com.bytedance.ttgame.module.absent.Task");
        }

        @Override
        public int runOn() {
            // All three executors are the same inline executor here, so this choice does not
            // change when Second finishes.
            return 1;
        }
    }

    /** Waits for triggers 1 and 2. */
    public static class Third extends BootTask {
        public Third(SubModuleContext context) {
            super(context);
        }

        @Override
        public void init() {
        }

        @Override
        protected List<String> dependOns() {
            return Collections.singletonList(Second.class.getName());
        }

        @Override
        protected int triggerOn() {
            return 1 | 2;
        }
    }

    public static class Chicken extends BootTask {
        public Chicken(SubModuleContext context) {
            super(context);
        }

        @Override
        public void init() {
        }

        @Override
        protected List<String> dependOns() {
            // Chicken and Egg each name the other, which forms a two-task cycle.
            return Collections.singletonList(Egg.class.getName());
        }
    }

    public static class Egg extends BootTask {
        public Egg(SubModuleContext context) {
            super(context);
        }

        @Override
        public void init() {
        }

        @Override
        protected List<String> dependOns() {
            return Collections.singletonList(Chicken.class.getName());
        }
    }
}
