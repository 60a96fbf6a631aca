/*
 * A MIDlet that hides, reveals, locks and unlocks a file or folder on the phone by renaming it
 * through a FileConnection. The user types a path and an optional password and picks an action;
 * the OK command derives the item's bare name and renames it. Hide appends the password and ".$",
 * and show opens that name and restores the bare name. Lock appends ".sest", and unlock strips it.
 * A single shared connection field is closed before each action and on exit. A timer started in
 * the constructor runs FormUpdateTask, which adds or removes the password field, and destroyApp
 * cancels that timer.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Main Class
public final class HideShow extends MIDlet implements CommandListener {
    private Display display = Display.getDisplay(this); //get the instance of the Display for later use
    private TextField pathField; //поле ввода пути
    TextField passwordField; //поле ввода пароля
    ChoiceGroup actionChoice; //выбор действия скрыть/показать и т.д.
    private Command exitCommand = new Command("Выход", Command.EXIT, 99); //Кнопка выхода
    private Command okCommand = new Command("Ок", Command.OK, 1); //Выполнить
    private Command backCommand = new Command("Назад", Command.BACK, 25); //возврат к основной форме
    private Command aboutCommand = new Command("О программе", Command.SCREEN, 47); //о программе
    private Command helpCommand = new Command("Помощь", Command.HELP, 42); //помощь
    Form mainForm; //Основная форма программы
    private Alert errorAlert; // Сообщение об ошибке
    /**
     * Holds at most one open connection, since closeConnection runs before each new open and again
     * on exit.
     */
    private FileConnection fileConnection;

    public final void startApp() {
         // Display the main form to the screen (make it the center of attention)
        display.setCurrent(mainForm);
    }

    public final void pauseApp() {
        // Nothing to clean up here
    }

    public final void destroyApp(boolean unconditional) {
        // Cleanup runs on every shutdown; only an optional one is refused when closing fails.
        try {
            closeConnection();
        } catch (IOException e) {
            if (!unconditional) {
                // destroyApp may not declare IOException, so it is passed on unchecked
                throw new RuntimeException(e.toString());
            }
        }
        // Stops the repeating form update so its thread does not outlive the MIDlet.
        timer.cancel();
        notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) { // If the exit command was on the main form...
            /* CONVENTION:
             * Call the MIDlet's destroyApp to free any required resources
             * then inform the AMS that it can close the program.
             */
            try {
                // Passing false makes a close failure throw, so the error is shown in the alert
                // instead of the program quitting.
                destroyApp(false);
            } catch(Exception e) {
                errorAlert.setString(e.toString());
                display.setCurrent(errorAlert);       }
        } else if(d == errorAlert){
            display.setCurrent(mainForm);
        } else if (c == okCommand) {
            try {
               // Paths of two or fewer characters are ignored with no message.
               if (pathField.getString().length() > 2){

                  String filePath = pathField.getString();

                  // Takes the last path segment, ignoring one trailing slash: "c:/photos/"
                  // searches back from index 8, finds '/' at 2 and ends at 9, giving "photos";
                  // "c:/a.jpg" gives "a.jpg". With no slash, lastIndexOf returns -1 and the whole
                  // path is used.
                  String fileName = filePath.substring(filePath.lastIndexOf('/', filePath.length()-2) + 1, (filePath.endsWith("/")?  filePath.length()-1 : filePath.length()));
                  closeConnection();

                  // Indices follow the order of the items array in the constructor; cases 2 and 3
                  // never read the password, matching the timer hiding it for them.
                  switch(actionChoice.getSelectedIndex()){
                     case 0: {
                        //скрыть
                        if(passwordField.getString().length() > 1) {
                            fileConnection = (FileConnection)
                              Connector.open("file:///" + filePath, Connector.WRITE);
                            // rename takes only a new name, so the item stays in its folder:
                            // "photos" with password "abc" becomes "photosabc.$".
                            fileConnection.rename(fileName+passwordField.getString()+".$");
                            fileConnection.close();
                        } else {
                            throw new Exception("Пароль должен быть не менее 2, и не более 16 символов");
                        }
                        break;
                     }
                     case 1: {
                        //показать
                         if(passwordField.getString().length() > 1) {
                             fileConnection = (FileConnection)
                               Connector.open("file:///"+filePath.substring(0, (filePath.endsWith("/")?
                                 filePath.length()-1 : filePath.length()))+passwordField.getString()+".$", Connector.WRITE);
                             // Goes through the ".temp" name before the final bare name.
                             fileConnection.rename(fileName+".temp");
                             fileConnection.rename(fileName);
                             fileConnection.close();
                         } else {
                             throw new Exception("Пароль должен быть не менее 2, и не более 16 символов");
                         }
                        break;
                     }
                     case 2: {
                        //запретить чтение
                        fileConnection = (FileConnection)
                              Connector.open("file:///" + filePath, Connector.WRITE);
                            // Appends ".sest", so "a.jpg" becomes "a.jpg.sest".
                            fileConnection.rename(fileName+".sest");
                            fileConnection.close();
                        break;
                     }
                     case 3: {
                        //разрешить чтение
                        fileConnection = (FileConnection)
                              Connector.open("file:///"+filePath.substring(0, (filePath.endsWith("/")?  filePath.length()-1 : filePath.length()))+".sest", Connector.WRITE);
                            fileConnection.rename(fileName+".temp");
                            fileConnection.rename(fileName);
                            fileConnection.close();
                        break;
                     }
                  }
               }
            } catch(Throwable t) {
              errorAlert.setString(t.toString());
              display.setCurrent(errorAlert);
            }
        } else if (c == aboutCommand) {
            display.setCurrent(aboutForm);
        } else if (c == helpCommand){
            display.setCurrent(helpForm);
        } else if (c == backCommand){
            display.setCurrent(mainForm);
        }
    }

    /**
     * Does nothing when no connection is held, and clears the field so a second call is a no-op.
     */
    private void closeConnection() throws IOException {
      if(fileConnection != null) {
            if(fileConnection.isOpen()) {
                fileConnection.close();
            }
            fileConnection = null;
      }
   }

    /**
     * Reached through the about and help commands; each has only backCommand, which returns to the
     * main form.
     */
    private Form aboutForm, helpForm;

    public HideShow() {

        mainForm  = new Form("HideShow");
        aboutForm = new Form("О программе");
        helpForm  = new Form("Помощь");

        // Starts as "c:/" and accepts up to 1024 characters.
        pathField       = new TextField("Путь к файлу/папки", "c:/",
             1024, TextField.ANY);
        errorAlert      = new Alert("Ошибка!", null, null, AlertType.ERROR);

        // Holds at most 16 characters, and the hide and show actions require at least 2.
        passwordField   = new TextField("Введите пароль", "",
             16, TextField.PASSWORD);
        String items[] = {"Скрыть", "Показать", "Запретить чтение", "Разрешить чтение"};
        // Popup choice whose index decides both the switch case and whether FormUpdateTask shows
        // the password field.
        actionChoice = new ChoiceGroup(null, Choice.POPUP, items, null);

        mainForm.append(pathField);
        // Appended second so it sits at index 1, the position FormUpdateTask deletes from and
        // inserts into.
        mainForm.append(passwordField);
        mainForm.append(actionChoice);

        aboutForm.append("Это программное обеспечение поставляется по принципу AS IS (КАК ЕСТЬ), "
                 +"то есть, автор совершенно не несет никакой ответственности за любой ущерб и/или "
                 +"порчу причиненный данным программным обеспечением вашему телефону или какому бы то ни было "
                 +"мультимедиа устройству.\n"
                 +"\nПрограмма предназначена для телефонов Sony Ericsson с поддержкой JRS75, "
                 + "на других моделях телефонов работа программы не проверялась.\n"
                 + "Автор программы: J. Doe");

        helpForm.append("Помощь по восстановлению путей и пароля.\n"
          + "Итак, так поскольку программа расчитвна для работы на телефонах Sony Ericsson, "
          + "соответственно помощь создавалась для этих телефонов (как на других телефонах я не знаю).\n"
          + "Первое, чтобы не приходилось восстанавливать путь и пароль, рекомендую все файлы, которые "
          + "нужно скрыть поместить в одну папку, и затем её скрыть.\n"
          + "Второе пароль нужно делать настолько простым, чтобы вы его никогда не забыли, даже если сильно "
          + "захочется :-) (Мда... Наверное единственная программа где так нужно делать).\n"
          + "Третье все скрытые файлы или папки, хотя лучше всетаки только папки, нужно делать на flash-карте "
          + "(Так удобнее восстанавливать).\nНу и наконец четвертое, если же вы всетаки сделали большой пароль "
          + "или вы чтото ЗАБЫЛИ, для восстановления вам понадобится компьютер !\n"
          + "Делается это в два шага.\n"
          + "Шаг первый вставить flash-ку в Card Reader, перейти в ту папку, "
          + "где находится скрытая папка или файл, записать имя папки/файла разделив её/его на имя и пароль (последнии символы).\n"
          + "Шаг второй после всей этой махинации вставляем flash-ку обратно в телефон, "
          + "заходим в программу, ну и конечно же вводим имя и пароль.\n"
          + "Всё... :-)");

        mainForm.addCommand(okCommand);

        mainForm.addCommand(helpCommand);
        mainForm.addCommand(aboutCommand);

        aboutForm.addCommand(backCommand);
        helpForm.addCommand(backCommand);

        mainForm.addCommand(exitCommand);

        mainForm.setCommandListener(this);
        aboutForm.setCommandListener(this);
        helpForm.setCommandListener(this);

        // Lets the user dismiss the alert; commandAction routes it by the alert as source.
        errorAlert.addCommand(okCommand);
        errorAlert.setCommandListener(this);
        errorAlert.setTimeout(16777215);

        timer = new Timer();
        // Starts after 1 ms and repeats every 100 ms, reading the package-private form, choice and
        // password fields.
        timer.schedule(new FormUpdateTask(this), 1, 100);
    }

    private Timer timer;
}
