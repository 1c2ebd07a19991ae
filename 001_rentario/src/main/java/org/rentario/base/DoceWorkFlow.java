/*
 * Routes a document through the stages of its template's route. From an action code or a finished
 * task, it picks the current stage and moves on to the following stages, signing or registering
 * the draft when a stage requires it and creating tasks for each stage's evaluators. doAction is
 * the central dispatcher, and doActionOnTask turns a task's result and status into an action.
 * doRoutin walks forward and recurses through stages that need nobody else. Instances hold mutable
 * state: asUser can change during routing, errors is refilled by checkDocumentFields and read by
 * buildResultForErrors, and the template is cached on first use.
 */
package org.rentario.base;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.NoAccessException;
import org.rentario.dir.Contact;
import org.rentario.dir.Department;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.dir.Group;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceRegister;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.DoceTemplate;
import org.rentario.ecm.ECM;

/**
 * Логика маршрутизации документа.
 */


public class DoceWorkFlow  {

    /**
     * Data item holding the approval version date; it is written when an approval stage starts and
     * cleared by ACTION_START.
     */
    final public static String REVIEW_VERSION_ITEM = "ReviewVersion";
    /**
     * Written with the same date as REVIEW_VERSION_ITEM, but ACTION_START clears only
     * REVIEW_VERSION_ITEM, so this item keeps the last approval date.
     */
    final public static String LAST_REVIEW_ITEM = "LastReviewVersion";
    /**
     * Item names with fixed meaning; SendTo, Recipients and Copy among them are also read by
     * literal name below.
     */
    final public static String[] DEFINED_ITEMS = {
        "Reviewers", "From", "SendTo", "Recipients", "Author",
        "RegisterNumber", "RegisterDate", "Copy", "Topic", "Title"};

	/**
	 * Codes understood by doAction, also stored as task results; any other value passed to
	 * doAction is treated as the id of a stage to jump to.
	 */
	public final static int ACTION_NEXT  = 1;
	public final static int ACTION_START = 2;
	public final static int ACTION_BACK = 3;

	DoceDocument document;
    Connection connection;
    Employee me;
	/**
	 * Employee on whose behalf routing acts: the current user by default, reset to the task
	 * recipient in doActionOnTask, and possibly switched in doRoutin to an evaluator the current
	 * user has full access to.
	 */
	Employee asUser = null;
	DoceTask task;
	
	/**
	 * Shared result of checkDocumentFields, so buildResultForErrors reports whatever the latest
	 * check left here.
	 */
	Vector <String>errors = new Vector <String>();
	private DoceTemplate template = null;
    /**
     * Lazily caches the document's template; later calls return the cached object even if the
     * document's template changes.
     */
    protected DoceTemplate getTemplate() throws DoceException{
        if( template!=null ) return template;
        template = document.getTemplate();
        return template;
    }

    Logger log;

	public DoceWorkFlow(DoceDocument onDoc,DoceTask byTask ,Employee asContact) throws DoceException {

		document=onDoc;
		task=byTask;
		asUser=asContact;

		// One connection from Rentario is taken at construction and reused for every routing and
		// directory query.
		connection=Rentario.getConnection();
		
		me=Rentario.getCurrentUser();
		// Without an explicit user, routing acts as the current user.
		if(asUser==null) asUser=me;

        log = Logger.getLogger(this.getClass());
    }

	

	
	/**
	 * Moves a draft forward; same as doAction with ACTION_NEXT, including field validation.
	 */
	public void sendDraft() throws DoceException {
		doAction(ACTION_NEXT);
	}
	
	/**
	 * Picks the current stage and dispatches on the action code; recursive calls with ACTION_START
	 * handle restarts.
	 */
	private void doAction(int action) throws DoceException {
        if(log.isDebugEnabled()) log.debug("Выполняю маршрутизацию документа "
            +document.getDisplayName()+" {"+document.getUniversalID()
            +"} , код действия "+action);

		// The current stage comes from the task when there is one, otherwise from the template's
		// first stage; if neither exists the action fails.
		DoceRoutin cRoutin = task==null? null: task.getRoutin();
		if(cRoutin==null) cRoutin = document.getTemplate().getFirstRoutin();
		if(cRoutin==null) throw new DoceException("Для документа не определён маршрут.");
		
		// Restart: the creator is notified that the document is back at its first stage, and the
		// approval version is dropped; non-drafts are only logged.
		if (ACTION_START==action) {
			if (document.isDraft()) {
				DoceRoutin first_routin= document.getTemplate().getFirstRoutin();
				if( task==null) {
					// The notice is sent only when no task drives the action, i.e. when the
					// workflow was not started from a task.
					DoceMessage m = new DoceMessage(document.getCreator(),document,connection);
					m.setSender(asUser);
					StringBuffer mess = new StringBuffer();
					mess.append(first_routin.getSubject());	
					if( cRoutin!=null ) {
						// Adds a reason depending on the type of the current stage, e.g. an
						// approval stage appends the 'not approved' phrase to the first stage's
						// subject.
						if( RunTypes.ACCEPT.equals(cRoutin.getType()) )
							mess.append(", документ не согласован");
						else if( RunTypes.SIGN.equals(cRoutin.getType()) )
							mess.append(", документ не подписан");
						else if( RunTypes.REGISTER.equals(cRoutin.getType()) )
							mess.append(", документ не зарегистрирован");
					}
					m.setMessage(mess.toString());
					m.send(connection);					
				}
				document.getData().setString(REVIEW_VERSION_ITEM,null);
			} else {
				log.warn(document.getUniversalID()+" Документ уже зарегистрирован - действие пропущено");
			}
		}else if(ACTION_BACK==action){
			if( document.isDraft() ) {
				DoceRoutin nextRoutin=cRoutin.getPreviousRoutin();
				if(nextRoutin!=null) {
					if(nextRoutin.getPreviousRoutinId()==0) {
						doAction(ACTION_START);
						return;
					} else {
						doRoutin(nextRoutin,cRoutin,false);
					}
				}
			} else {
				log.warn(document.getUniversalID()+" Документ уже зарегистрирован - действие пропущено");
			}
		}else if(ACTION_NEXT==action  ){
			// Drafts must pass field validation before moving; the details stay in errors for
			// buildResultForErrors.
			if (document.isDraft()) {
				Vector<String> errMess = checkDocumentFields();
				if( ! errMess.isEmpty() ){
					throw new DoceException("Ошибки при проверке заполнения документа");
				}
			}
			Vector <DoceRoutin> rv = cRoutin.getNextRoutins(connection);
            if(!rv.isEmpty() ){
                // Automatic skipping is allowed unless the current stage is an approval AND the
                // next one is signing, e.g. ACCEPT to SIGN gives false, so the signer always gets
                // a real task.
                boolean notAcception = !RunTypes.ACCEPT.equals(cRoutin.getType());
                for( DoceRoutin r : rv) {
                    boolean nextNotSigning = !RunTypes.SIGN.equals(r.getType());
				    doRoutin(r,cRoutin, notAcception || nextNotSigning);
                }
            } else if( document.isDraft() ) {
                if (cRoutin.getType().equals(RunTypes.SIGN))
                    doSign(cRoutin,true);
                if (cRoutin.getType().equals(RunTypes.REGISTER))
                    doRegistration(true);
            }
		}else{
			// Any other code is a stage id; jumping to the first stage is a restart.
			if (document.isDraft()) {
				Vector<String> errMess = checkDocumentFields();
				if( ! errMess.isEmpty() ){
					throw new DoceException("Ошибки при проверке заполнения документа");
				}
			}
			DoceRoutin nextRoutin = new DoceRoutin(action);
			if(nextRoutin.getPreviousRoutinId()==0){
				doAction(ACTION_START);
				return;
			}else{
                // Skipping is only allowed when the target stage directly follows the current one,
                // plus the same approval-to-signing rule as above.
                boolean nextIfMe = nextRoutin.getPreviousRoutinId()==cRoutin.getId();
                boolean notAcception = !RunTypes.ACCEPT.equals(cRoutin.getType());
                boolean nextNotSigning = !RunTypes.SIGN.equals(nextRoutin.getType());
				doRoutin(nextRoutin,cRoutin, nextIfMe && (notAcception || nextNotSigning) );
			}
		}
		// Saved after each branch except those that returned through a recursive doAction, which
		// saves on its own.
		document.save();
	}

	/** Проверка заполнения полей документа и возможности его регистрации.
	 * Возвращает список найденных ошибок.
	 */
	public Vector <String> checkDocumentFields() throws DoceException {
		// Clearing first keeps only this call's findings; the returned vector is the shared field
		// itself.
		errors.clear();
		//Check fields
		DoceForm form = document.getForm();
		Date t;
		String T;
		// The form is walked with its getFirstField/getNextField cursor until null.
		for(DoceFormField fld=form.getFirstField();fld!=null;fld=form.getNextField()){
			switch (fld.getType()) {
				// Type codes 0, 1, 6 and 10 are checked as required strings, 2, 3 and 11 as
				// required dates, 5 as order parts, 7, 8 and 9 as required name lists; other types
				// are not checked.
				case 0:
				case 1:
				case 6:
				case 10:
					if  (fld.isEmptyNotAllowed()){
						T = document.getData().getString(fld.getName());
						if((T==null)||("".equals(T)))
							errors.add("Поле '"+fld.getLabel()+"' должно быть заполнено.");
					}
					break;
				case 2:
				case 3:
				case 11:
					if  (fld.isEmptyNotAllowed()){
						if ( (t=document.getData().getDate(fld.getName()))==null)
							errors.add("Поле '"+fld.getLabel()+"' должно содержать корректную дату.");
					}
					break;
				case 5:
                    // With this exact part style every part counts as an assignment; otherwise
                    // only parts whose _hastask item is "1" do.
                    boolean hasCtrl = fld.getPartStyle().equals("d|Срок:;r|Текст поручения:;n|Исполнители:");
					// The field holds part keys; each key prefixes the part's own items such as
					// key_orderbody, key_sendto and key_ctrldate.
					Vector <String> parts = document.getData().getStrings(fld.getName());
					int pn=0;
					for(String p : parts) {
						// Parts are numbered from 1 in messages, so the third part yields "Пункт
						// 3: ...".
						String pp="Пункт "+(++pn)+": ";
						String ts = document.getData().getString(p+"_orderbody");
						if((ts==null)||("".equals(ts)))
							errors.add(pp+"Текст распорядительной части должен быть заполнен.");

						boolean hasTask = hasCtrl;
                        if( !hasTask ) hasTask = "1".equals( document.getData().getString(p+"_hastask") );
                        // An assignment part needs at least one executor (null and empty both
                        // fail) and a control date.
                        if(hasTask) {
                            Vector<DirName> tv = document.getData().getNames(p + "_sendto", connection, me);
                            if (tv == null)
								errors.add(pp + "Должен быть указан исполнитель.");
                            else if ( tv.isEmpty() )
								errors.add(pp+"Должен быть указан исполнитель.");
                            Date td = document.getData().getDate(p + "_ctrldate");
                            if(td==null)
								errors.add(pp+"Должна быть указана контрольная дата.");
						}
					}
					break;
				case 7:
				case 8:
				case 9:
					if  (fld.isEmptyNotAllowed()) {
						Vector<DirName> t2 = document.getData().getNames(fld.getName(), connection, me);
						if ( t2 == null)
							errors.add("Поле '"+fld.getLabel()+"' должно быть заполнено.");
						else if (t2.isEmpty())
							errors.add("Поле '"+fld.getLabel()+"' должно быть заполнено.");
					}
					break;
				default:
					break;
			}
		}
		//Check registration
		DoceTemplate template = getTemplate();
        // Registration check: regSearch 1 looks up the register by creator, other values only when
        // a main signer is set; a NoAccessException adds no message, any other DoceException
        // reports a template configuration error.
        switch( template.getRegSearch() ) {
            case 1 : try {
                    DoceRegister register = findRegister(template);
                } catch (NoAccessException n) {
                } catch (DoceException fre ) {
                    errors.add("Ошибка настройки шаблона документа '"+template.getDisplayName()
                    +"' - документ созданный пользователем "
                        +document.getCreator().getDisplayName()
                    +" не может быть зарегистрирован. Сообщите об этом администратору СЭД.");
                }
                break;
            default:
                if( document.getMainSigner() != null )
                    try {
                        DoceRegister register = findRegister(template);
                    } catch (NoAccessException n) {
                    } catch (DoceException fre ) {
                        errors.add("Ошибка настройки шаблона документа '"+template.getDisplayName()
                                +"'- документ подписываемый пользователем "
                                +document.getMainSigner().getDisplayName()
                                +" не может быть зарегистрирован. Сообщите об этом администратору СЭД.");
                    }
        }
		return errors;
	}
	
   	/**
   	 * Joins the current errors, each followed by "<br>": two errors A and B give "A<br>B<br>"; no
   	 * errors give an empty string.
   	 */
   	public String buildResultForErrors(){
		StringBuffer ret = new StringBuffer();
		if (errors!=null){
			Iterator <String>it= errors.iterator();
			while(it.hasNext()){
				ret.append(it.next()).append("<br>");
			}
		}
		return ret.toString();
	}


	/**
	 * Moves from currentRoutin to nextRoutin; with nextIfMe it first tries to complete stages
	 * automatically and recurses, otherwise it goes straight to creating tasks.
	 */
	private void doRoutin(DoceRoutin nextRoutin,DoceRoutin currentRoutin, boolean nextIfMe) throws DoceException {
        if(log.isDebugEnabled())
            log.debug("Передвижение "+document.getDisplayName()+" {"+document.getUniversalID()
                    +"} с этапа {"+currentRoutin.getTitle()
                    +"} на этап {"+nextRoutin.getTitle()+(nextIfMe ? "} допустим пропуск этапа" : "} "));
		if( nextIfMe ) {
			// Leaving a signing or registering stage signs or registers a draft first; false means
			// no document tasks yet, since a next stage exists.
			if( document.isDraft() ) {
				if (currentRoutin.getType().equals(RunTypes.SIGN)) {
					doSign(currentRoutin, false );					 
				}
				if (currentRoutin.getType().equals(RunTypes.REGISTER)){
					doRegistration(false);
				}
			}
			Vector <Employee> ev = getRoutinEvaluators(nextRoutin);
			Vector <DoceRoutin> postNext = nextRoutin.getNextRoutins(connection);
            // A stage with no evaluators is performed without tasks: it signs or registers if
            // required, composing document tasks only when it has no following stages, then
            // recurses into those stages.
            if( ev.isEmpty() ) {
                if(log.isDebugEnabled())
                    log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()+" не имеет исполнителей.");

                if( nextRoutin.getType().equals(RunTypes.SIGN) && document.isDraft() ) {
                    if(log.isDebugEnabled())
                        log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
                            +" предусматривает подписание документа. Подписываем и может быть регистрируем.");
					doSign(currentRoutin, postNext.isEmpty());
				}
				if (nextRoutin.getType().equals(RunTypes.REGISTER) && document.isDraft()) {
                    if(log.isDebugEnabled())
                        log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
                                        +" предусматривает регистрацию документа. Регистрируем.");
					doRegistration(postNext.isEmpty());
				}

                for( DoceRoutin r : nextRoutin.getNextRoutins(connection)) {
                    doRoutin(r, nextRoutin, nextIfMe);
                }
                return;
            }
            // One evaluator who is a user present in the current user's full-access ids means the
            // stage can be done automatically; review stages never qualify.
            if( ev.size()==1 && !RunTypes.REVIEW.equals(nextRoutin.getType()) ) {
                Integer[] nl = me.getFullAccess();
                // binarySearch below requires the sorted array.
                Arrays.sort(nl);
                boolean iCanExecuteNextRoute = false;
                for (DirName n : ev)
                    if ( n.getUniversalID().getClassID()==DoceClass.USER.getId()
                        && Arrays.binarySearch(nl, n.getLID() )>=0
                        ) {
                        iCanExecuteNextRoute = true;
                        if (n instanceof Employee) {
                            asUser = (Employee) n;
                        } else {
                            // Non-Employee entries are loaded as Employee by their LID so asUser
                            // is a full Employee.
                            asUser = Employee.get(n.getLID());
                        }
                        break;
                    }
                if(iCanExecuteNextRoute) {
                    if(log.isDebugEnabled())
                        log.debug(document.getUniversalID()+" на этапе "+nextRoutin.getSubject()
                            +" исполнитель снова я "+me.getDisplayName());
                    if (nextRoutin.getType().equals(RunTypes.SIGN)) {
                        if(log.isDebugEnabled())
                            log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
                                            +" предусматривает подписание документа. Подписываем и может быть регистрируем.");
                        if( document.isDraft() )
					        doSign(currentRoutin, postNext.isEmpty());
                        else if(log.isDebugEnabled())
                            log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
                                +" однако документ уже зарегистрирован - пропускаю.");
				    }
                    if (nextRoutin.getType().equals(RunTypes.REGISTER)) {
                        if(log.isDebugEnabled())
                            log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
                                +" предусматривает регистрацию документа. Регистрируем.");
                        if( document.isDraft() )
                            doRegistration(postNext.isEmpty());
                        else if(log.isDebugEnabled())
                            log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
                            +" однако документ уже зарегистрирован - пропускаю.");
                    }
                    // After acting on the stage, routing continues into each following stage with
                    // the same skipping flag.
                    for( DoceRoutin r : postNext) {
                        doRoutin(r, nextRoutin, nextIfMe);
                    }
                    return;
                }
                else
                    if(log.isDebugEnabled())
                        log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
                            +" Выполняю не я "+me.getDisplayName());
            } else
				if(log.isDebugEnabled())
                    log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
					        +" имеет нескольких исполнителей.");
        }
		// Reached when skipping is off or not possible: real tasks are created for nextRoutin.
		if(nextRoutin==null)
			throw new DoceException("Не найден следующий этап маршрута");

		RunTypes nextType =nextRoutin.getType();

		//Check routin Acception
		Date reviewVersion=null;
		DirName fromInfo;
		Employee ctrlInfo;
		// Author (fromInfo) and controller (ctrlInfo) depend on state: type 1 drafts use the main
		// signer and asUser, other drafts the first author (at least one is required) and the
		// creator.
		if( document.isDraft() ) {
			if (1==document.getType()){ //Исходящие
				// A type 1 draft is registered here when leaving a registering stage or when no
				// registering stage lies ahead, without composing document tasks.
				if (RunTypes.REGISTER.equals(currentRoutin.getType())
					|| routeNotContainsRegisterRoutin(currentRoutin)) {
					doRegistration(false);
                }
				fromInfo = document.getMainSigner();
				ctrlInfo = asUser;
			} else {
				fromInfo = document.getAuthors().firstElement();
                ctrlInfo = document.getCreator();
			}
		} else if( RunTypes.SIGN.equals(currentRoutin.getType())
                || RunTypes.REGISTER.equals(currentRoutin.getType() )
          ) {
            fromInfo = document.getMainSigner();
            ctrlInfo = fromInfo instanceof Employee ?(Employee)fromInfo : asUser;
        } else {
            fromInfo = asUser;
            ctrlInfo = asUser;
        }

		// Entering approval reuses the task's review version if it has one, otherwise starts a new
		// version stamped with the current time; both data items get it.
		if (nextType.equals(RunTypes.ACCEPT)) {
			reviewVersion=task==null? null:task.getReviewVersion();
			if("".equals(reviewVersion)) reviewVersion=null;	
			if(reviewVersion==null){
				reviewVersion = new Date();
                if(log.isDebugEnabled())
                    log.debug(document.getUniversalID()+" Этап "+nextRoutin.getSubject()
                        +" инициирует согласование документа."
                        +" Присваиваю версию согласования "+reviewVersion);
			}
			document.getData().setDate(REVIEW_VERSION_ITEM, reviewVersion);
			document.getData().setDate(LAST_REVIEW_ITEM, reviewVersion);
		}

		Vector <Employee> toList=getRoutinEvaluators(nextRoutin);

		if (toList.isEmpty()) throw new DoceException("Не найден исполнитель по задаче");

        // Approval style 1 is sequential: only the first evaluator gets a task now, and
        // doActionOnTask hands the stage to the remaining ones one by one.
        if(  nextType.equals(RunTypes.ACCEPT)
                && document.getAcceptionStyle(nextRoutin)==1
            ){
			composeTaskByRoutin(fromInfo ,toList.firstElement() ,ctrlInfo , nextRoutin ,reviewVersion);
			return;
		}

		// A failure for one evaluator is printed and does not stop tasks for the others.
		for(Employee toInfo : toList)
            try{
                composeTaskByRoutin(fromInfo, toInfo, ctrlInfo, nextRoutin, reviewVersion );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
	}

	/**
	 * Signs as asUser, registers at once when no registering stage lies ahead, then removes the
	 * document from the template's temporary folder if one is set.
	 */
	private void doSign(DoceRoutin currentRoutin,boolean doComposeTasksByDocument) throws DoceException {
		document.addSigner(asUser);
		if( routeNotContainsRegisterRoutin(currentRoutin) ){
			doRegistration(doComposeTasksByDocument);
		}
		DoceTemplate template = getTemplate();
		DoceContainer tmpFolder=template.getTemporaryFolder();
		if( tmpFolder!=null ) ECM.removeContent(document,tmpFolder);
	}

	/**
	 * Depth-first search of the stages after cRoutin; true when none is a registering stage.
	 * Example: A to B (SIGN) to C (REGISTER) gives false for A, found while recursing into B; a
	 * stage with no followers gives true.
	 */
	private boolean routeNotContainsRegisterRoutin(DoceRoutin cRoutin) throws DoceException{
		//ищем этап регистрации среди следующих этапов, затем рекурсивно дальше по маршруту
        Vector<DoceRoutin> nr = cRoutin.getNextRoutins(connection);
        boolean containsRegisterRoutin = false;
        for( DoceRoutin r: nr ) {
            containsRegisterRoutin = (RunTypes.REGISTER == r.getType());
            if( containsRegisterRoutin ) break;
        }
        if( !containsRegisterRoutin )
            for( DoceRoutin r: nr ) {
                containsRegisterRoutin = !routeNotContainsRegisterRoutin(r);
                if( containsRegisterRoutin ) break;
            }
		return !containsRegisterRoutin;
	}

	/**
	 * Возвращает журнал регистрации для документа
	 * @param template шаблон документа
	 * @return Возвращает журнал регистрации.
     * @throws DoceException при ошибках выбора регистра
	 */
	private DoceRegister findRegister(DoceTemplate template) throws DoceException{
        // Person whose register is searched: the creator for regSearch 1, the main signer
        // otherwise.
        DirName searchFor;
        switch (template.getRegSearch()){
            case 1:
                searchFor=document.getCreator();
                break;
            default:
                searchFor=document.getMainSigner();
                break;
        }
        // A missing or non-Employee person falls back to the task recipient, or to asUser when
        // there is no task; a stranger, or any remaining non-Employee, becomes asUser, so the cast
        // below sees an Employee or asUser.
        if( searchFor==null ){
            searchFor=task==null ? asUser : task.getTo();
        }else if( !(searchFor instanceof Employee) ){
            searchFor=task==null ? asUser : task.getTo();
        }
        if (searchFor instanceof Employee){
            if (((Employee)searchFor).isStranger()){
                searchFor=asUser;
            }
        }else{
            searchFor=asUser;
        }
		return DoceRegister.loadByCategory(template.getRegCategory(), (Employee)searchFor);
	}

    /**
     * Registers with the document's own date, or now if none; a new document is saved first so it
     * exists before registration. Any failure is rethrown as a DoceException carrying the cause
     * message.
     */
    private void doRegistration(boolean doComposeTasksByDocument) throws DoceException {
		DoceTemplate template = null;
		try {
			Date date = document.getRegisterDate();
			if ( date==null) date = new Date(System.currentTimeMillis());
			if ( document.isNew() ) document.save();
			template = getTemplate();
			DoceRegister register = findRegister(template);
            register.registrateDocument(document, date, connection);
            if (doComposeTasksByDocument) {
                if(log.isDebugEnabled()) log.debug(document.getUniversalID()+" Формирую задачи по документу.");
				composeTasksByDocument();				
			}else if(log.isDebugEnabled())
                log.debug(document.getUniversalID()+" Формирование задач по документу не производится"
                    +" поскольку есть следующие этапы маршрута.");
		} catch (Exception e) {
			e.printStackTrace();
			throw new DoceException("Ошибка регистрации документа:"+e.getMessage(), e);
		}
		// Only after a successful registration is the document put into the template's default
		// folder, if set.
		DoceContainer folder=template.getDefaultFolder();
		if( folder!=null ) ECM.putContent(document,folder);
	}
	
	

	/**
	 * Continues the route after a task is processed; requires a task, since its stage is read at
	 * once, and does nothing for tasks outside a route.
	 */
	public void doActionOnTask() throws DoceException {
		DoceRoutin routin=task.getRoutin();
		if(log.isDebugEnabled()) log.debug("вход в doActionOnTask");
		if(routin==null) {
			if(log.isDebugEnabled()) log.debug("выход doActionOnTask - вне маршрута");
			return;
		}
		
		// Routing now acts as the task recipient.
		asUser=task.getTo();

		boolean isThisReviewIsLast=true;


		int action = task.getResult();
		boolean isRevokeStopAcception = document.isRevokeStopAcception(routin);

		// Result 0 means none was set: accepted, done and completed statuses count as ACTION_NEXT,
		// any other as ACTION_BACK, and the derived result is stored on the task.
		if( action==0 ){
			switch (task.getStatus()) {
				case DoceTask.S_ACCEPTED :
				case DoceTask.S_DONE :
				case DoceTask.S_COMPLITED : action = ACTION_NEXT;
					break;

				default: action = ACTION_BACK;
			}
			task.setResult(action);
		}

		// A cancelled task sent back always stops the approval, whatever the document setting.
		if((task.getStatus()==DoceTask.S_CANCELED) && (action==ACTION_BACK)){
			isRevokeStopAcception=true;
		}

		// Pre-approval and pre-review: forward passes the stage to its first evaluator (an empty
		// list throws); back on a signing stage restarts the document; other cases fall through.
		if(task.getRunType().equals(RunTypes.PREACCEPT)|| task.getRunType().equals(RunTypes.PREREVIEW)){
			if (action==ACTION_NEXT){
				composeTaskByRoutin(task.getTo(), getRoutinEvaluators(routin).firstElement(), task.getController(), routin,task.getReviewVersion());
				return;
			}else{
				if (routin.getType().equals(RunTypes.SIGN)) {
					doAction(ACTION_START);
					return;
				}
			}
		}

		// Approval: gathers every resolution on this approval to decide whether the stage is
		// finished and whether anyone refused.
		if(routin.getType().equals(RunTypes.ACCEPT)){
			if(log.isDebugEnabled()) log.debug("идёт согласование, проверяем резолюции");
			boolean containsRevoke = false;
			Vector <DoceTask> acceptionTaskList = task.getAcception();
			if (acceptionTaskList.isEmpty()) throw new DoceException("При проверке резолюций не найдено ни одного согласования в БД.");
			
			Vector <Employee> reviewers = getRoutinEvaluators(routin);			
			
			for(DoceTask acception : acceptionTaskList) {
				int status=acception.getStatus();
				// The current task counts by its own result; other tasks count only once their
				// status is 3 or above, and any still below that makes this resolution not the
				// last.
				if(acception.equals(task)) {//текущий пользователь
					if( ACTION_NEXT!=task.getResult() ) containsRevoke = true;
					if(log.isDebugEnabled()) {
						String mess = task.getTo().getDisplayName()+" (текущий пользователь) внёс резолюцию";
						mess+=" "+task.getResult();
						log.debug(mess);
					}
				}else if(status>= 3){
					if( ACTION_NEXT!=acception.getResult() ) containsRevoke = true;
					if(log.isDebugEnabled()) {
						String mess = task.getTo().getDisplayName()+" внёс резолюцию";
						mess+=" "+task.getResult();
						log.debug(mess);
					}
				}else{
					isThisReviewIsLast=false;
					if(log.isDebugEnabled())
						log.debug(acception.getTo().getDisplayName()+" ещё не внёс резолюцию");
				}
				
				//удаление из списка рецензентов
				Contact reviewer = acception.getTo ();
				for (int i=0; i<reviewers.size();i++){
					if(reviewer.equals(reviewers.get(i))){
						reviewers.remove(i);
						break;
					}
				}
			}
			// With stop-on-refusal, one refusal sends the document back, drops remaining reviewers
			// and marks every other open approval as cancelled with result back, unless this task
			// is already marked for cancelling.
			if (isRevokeStopAcception){
				if(containsRevoke){
					if(log.isDebugEnabled()) log.debug("список резолюций содержит отказ, прекращаем согласование");
					action=ACTION_BACK;
					reviewers.clear();
					isThisReviewIsLast=true;
					if(task.getWfTask()!=DoceTask.PROCESS_CANCEL){
						Iterator <DoceTask> it= acceptionTaskList.iterator();
						while(it.hasNext()){
							DoceTask acception=it.next();
							if(acception.getStatus()<DoceTask.S_COMPLITED)
							if(!acception.equals(task)){
								acception.setWfTask(DoceTask.PROCESS_CANCEL);
								acception.setResult(ACTION_BACK);
								acception.save();
							}
						}
					}
				}
			}else{
				// Without stop-on-refusal the stage always moves forward once finished, refusals
				// or not.
				action = ACTION_NEXT;
			}

			// Sequential approval: when everyone so far has resolved and evaluators remain, the
			// next one gets a task from the controller and routing waits for that resolution.
			if (isThisReviewIsLast){
				if(!reviewers.isEmpty()){
					try{
						if(log.isDebugEnabled()) log.debug("создаём согласование для "+reviewers.firstElement().getDisplayName());
						isThisReviewIsLast=false;
						composeTaskByRoutin(task.getController(), reviewers.firstElement(), task.getController(), routin,task.getReviewVersion());
					}catch(Exception e){
						log.error("Ошибка передачи на согласование", e);
						throw new DoceException("Ошибка передачи на согласование: "+e.getMessage(), e);
					}	
				}
			}
		}
		// Review tasks never move the route; others do so only on the last resolution.
		if(!task.getRunType().equals(RunTypes.REVIEW)) {
			if(isThisReviewIsLast) doAction(action);
		}
	}

    /**
     * Builds the evaluator list from the stage's role code; only Employee contacts are kept, so
     * groups and external contacts are dropped.
     */
    public Vector <Employee> getRoutinEvaluators(DoceRoutin routin) throws DoceException{
        Vector <Employee> cv = new Vector <Employee>();
        String linkedFieldName = routin.getLinkedField();
        
        DoceForm form = document.getTemplate().getForm();
        switch( routin.getRole() ) {
            case 0:{ // создатель документа
                cv.add( document.getCreator() );
                break;
            }
            case 1:{ // согласующие из поля формы
                DoceFormField field;
                if( linkedFieldName!= null  ) {
                    // Empty-body loop: leaves field on the form field with the linked name, or
                    // null when none matches.
                    for(field=form.getFirstField();field!=null&&!field.getName().equals(linkedFieldName);field=form.getNextField());
                    if(log.isDebugEnabled()) log.debug("Поиск согласующих в поле "+linkedFieldName+(field==null?" поле не найдено":field.getTypeName()));
                } else {
                    // Without a linked field, the first field of type 7 supplies the approvers.
                    for(field=form.getFirstField();field!=null&&field.getType()!=7;field=form.getNextField());
                    if(log.isDebugEnabled()) log.debug("Поиск согласующих в поле c типом 'согласующие' "+(field==null?" поле не найдено":field.getName() ));
                }
                if(field!=null){
                    Vector <Contact> cv0 = document.getData().getContacts(field.getName(), connection, me);
                    for (Contact cnt : cv0 )
                        if( cnt instanceof Employee )
                            cv.add( (Employee) cnt );
                }
                break;
            }
            // Climbs from the creator's department through parent departments until one has a
            // head; the result has at most one entry and is empty if none is found.
            case 2:{ // руководитель подразделения создателя
                cv = new Vector <Employee>(1);
                Department dep = document.getCreator().getParentDep(connection);
                if(dep!=null){
                    Employee h = dep.getHeader(connection);
                    while( h==null ){
                        dep=dep.getParentDep(connection);
                        if( dep==null ) break;
                        h = dep.getHeader(connection);
                    };
                    if( h!=null ) cv.add(h);
                }
                break;
            }
            case 3:{ // подписавшие
                Vector <DirName> signers = document.getSigners();
                if( ! signers.isEmpty() ) {
                    for (DirName signer: signers ) {
                        if( signer instanceof Employee )
                            cv.add((Employee) signer);
                    }
                }
                break;
            }
            case 4:{ // получатели
                Vector <Contact> cv0 = document.getData().getContacts("Recipients", connection, me);
                for( Contact cnt : cv0 )
                    if( cnt instanceof Employee )
                        cv.add((Employee)cnt);
                break;
            }
            case 5:{ // получатели копий
                Vector <Contact> cv0 = document.getData().getContacts("Copy", connection, me);
                for( Contact cnt : cv0 )
                    if( cnt instanceof Employee )
                        cv.add((Employee) cnt);
                break;
            }
            case 6:{ // участники роли этапа или пользователи из связанного поля
                // Role members apply unless the linked field allows user entry; then the field's
                // contents replace them, even when the field is empty.
                cv = routin.getRoleMembers(connection);
                if( linkedFieldName != null ) {
                    DoceFormField field;
                    for(field=form.getFirstField();field!=null&&!field.getName().equals(linkedFieldName);field=form.getNextField());
                    if( field!=null && field.isAllowUserEnter() ) {
                        cv.clear();
                        Vector <Contact> signers = document.getData().getContacts(field.getName(), connection, me);
                        if( !signers.isEmpty() ) {
                            for (Contact signer : signers ) {
                                if( signer instanceof Employee )
                                    cv.add((Employee) signer);
                            }
                        }
                    }
                }
                break;
            }
            case 7:{ // регистратор журнала
                // The register is chosen by the main signer, falling back to asUser for missing,
                // non-Employee or stranger signers; the register's registrator is the only
                // evaluator.
                DirName asSigner = document.getMainSigner();
                if( asSigner==null )
                    asSigner = asUser;
                else if( !(asSigner instanceof Employee) )
                    asSigner = asUser;
                else if(((Employee)asSigner).isStranger() )
                    asSigner = asUser;
                DoceRegister register = DoceRegister.loadByCategory(document.getTemplate().getRegCategory(),(Employee)asSigner);
                Employee regc = register.getRegistrator();
                if(regc!=null) cv.add(regc);
                break;
            }

        }
        return cv;
    }

	/**
	 * After registration: creates to-do tasks from order parts; when the form has no order fields,
	 * review tasks for SendTo; then read tasks for Copy recipients not already covered.
	 */
	private void composeTasksByDocument() throws DoceException {
		boolean containsTasks=false;
		DoceForm form = document.getForm();
		DoceFormField fld=form.getFirstField();
		String subj;
		Date d;
		// Starts with the signers and gains every task recipient, so Copy recipients already
		// involved get no read task.
		Vector <DirName> removeFromCopy = document.getSigners();
		Employee docSignerEmp =null;
        // The issuing signer is the main signer if an Employee, else the first Employee signer,
        // else asUser; the same person is the controller of order tasks.
        DirName docSignerContact = document.getMainSigner();
        if( ! (docSignerContact instanceof Employee ) ){
            for( DirName signer : removeFromCopy )
                if( signer instanceof Employee) { docSignerEmp=(Employee) signer; break;}
        } else {
            docSignerEmp = (Employee) docSignerContact;
        }

        if( docSignerEmp==null )
            docSignerEmp = asUser;
		Employee controlTo = docSignerEmp;
		while (fld!=null) {
			// Any type 5 field, even one with no parts, suppresses the SendTo review tasks below.
			if (fld.getType()==5) {
                boolean hasCtrl = fld.getPartStyle().equals("d|Срок:;r|Текст поручения:;n|Исполнители:");
				containsTasks = true;
				Vector <String>parts = document.getData().getStrings(fld.getName());
				for(int i=0; i<parts.size(); i++ ) {
					String part = parts.get(i);
					Vector <Employee> tol = new Vector <Employee> ();
                    if( hasCtrl ) {
                        Vector <Contact> cv = document.getData().getContacts(part+"_sendto", connection, me);
                        for( Contact cnt : cv )
                            if( cnt instanceof Employee )
                                tol.add((Employee)cnt);
                    } else if("1".equals(document.getData().getString(part+"_hastask")) ) {
						Vector <Contact> cv = document.getData().getContacts(part+"_sendto", connection, me);
                        for( Contact cnt : cv )
                            if( cnt instanceof Employee )
                                tol.add((Employee)cnt);
                    }
					if (tol==null) continue;

					d = document.getData().getDate(part+"_ctrldate");
					StringBuffer sb = new StringBuffer();
					// The subject is numbered only when there are several parts: the second of
					// three gets "п.2. " before its order text.
					if (parts.size() > 1) {
						sb.append("п.").append(Integer.toString( i+ 1)).append(". ");
					}
					sb.append(document.getData().getString(part + "_orderbody"));
					subj = sb.toString();
					
					for( Employee to : tol ) {
						// Order tasks use the part's control date as due date and 0 default days.
						composeNonRouteTask(docSignerEmp,to,controlTo,subj,d,0,RunTypes.TODO);
						removeFromCopy.add(to);
					}

				}
			}
            fld=form.getNextField();
		}
		
		//Field SendTo
		if(containsTasks==false){
			Vector <Contact> cv = document.getData().getContacts("SendTo",connection,me);
            if( cv!=null ) {
                subj = "Прошу рассмотреть документ.";
                for( Contact cnt: cv) {
                    if( cnt instanceof Employee ) {
                        Employee to = (Employee) cnt;
                        // Strangers get no review task but are still excluded from Copy.
                        if( !to.isStranger() )
                            composeNonRouteTask(docSignerEmp, to, docSignerEmp,subj,null,DoceTask.getDefaultDays(RunTypes.REVIEW),RunTypes.REVIEW);
                        removeFromCopy.add(to);
                    }
                }
            }
		}

		//Field Copy
			Vector <DirName> av = document.getData().getNames("Copy", connection, me);
			subj = "Прошу ознакомиться с документом.";
            if( av != null ) {
                for( DirName a: av) {
                    Group g=null;

                    // Employees get read tasks only if not already covered and not strangers;
                    // groups, and departments wrapped as groups, always get one.
                    if( a instanceof Employee) {
                        Employee to = (Employee) a;
                        if (!removeFromCopy.contains(to) && !to.isStranger()) {
                            composeNonRouteTask(docSignerEmp, to, controlTo, subj, null, DoceTask.getDefaultDays(RunTypes.READ), RunTypes.READ);
                        }
                    }else if( a instanceof Group ){
                        g = (Group) a;
                    }else if( a instanceof Department ){
                        g = new Group((Department)a);
                    }
                    if( g!= null )
                        composeNonRouteTask(docSignerEmp,g,controlTo,subj,null, DoceTask.getDefaultDays(RunTypes.READ),RunTypes.READ);
                }
            }

		removeFromCopy.clear();

	}

	/**
	 * Creates a task outside the route, from the current task when there is one, otherwise from
	 * the document; a non-Employee recipient is cast to Group and from must be an Employee for the
	 * author cast.
	 */
	private void composeNonRouteTask(
         Contact from     // from Отправитель
        ,DirName to       // to Получатель
        ,Employee ctrl    //controller
        ,String subj      //subject
        ,Date d           //date Заказанный срок исполнения задачи
        ,int orNdays
        ,RunTypes runType
    ) throws DoceException{
        DoceTask t;
        if(task==null) {
            if( to instanceof Employee )
                t = document.composeTask(null, runType, (Employee) to, d);
            else
                t = document.composeTask(null, runType, (Group) to, d);
        } else {
            if( to instanceof Employee )
                t = task.composeTask(null, runType, (Employee) to, d);
            else
                t = task.composeTask(null, runType, (Group) to, d);
        }
        t.setSubject(subj);
        t.setConfidential(document.isConfidential());
        t.setAuthor((Employee) from);
        // Same author rule as composeTaskByRoutin: any sender other than the current user is
        // replaced by the current user.
        if (!from.equals(me)) {
            t.setAuthor(me);
        }
        if (ctrl !=null) {
            t.setController(ctrl);
        }
        t.save();
	}

	/**
	 * The due date comes from the stage's linked field: a non-zero integer is a day count, zero
	 * means the field is read as a date; otherwise the stage's day count, and 3 when that is 0,
	 * added on the recipient's work calendar. E.g. a field holding 5 gives 5 days from now.
	 */
	private void composeTaskByRoutin(DirName fromInfo, Employee toInfo, Employee ctrlInfo, DoceRoutin nextRoutin,Date reviewVersion)throws  DoceException {
		int n=0;
		Date toDate = null;
		String dtf = nextRoutin.getDaysLinkedField();
		if(dtf!=null){
			n=document.getData().getInteger(dtf);
			if(n==0) toDate = document.getData().getDate(dtf);
		}
		if ( (toDate==null) ){
			if(n==0) n=nextRoutin.getNumDays();
			toDate = toInfo.getWorkCalendar().add(new Date(),n==0?3:n);
		}
		DoceTask t;
		if(task==null) {
			// A new document is saved before a task is composed from it.
			if (document.isNew()) document.save();
			t = document.composeTask(nextRoutin, null, toInfo, toDate);
		} else
			t = task.composeTask(nextRoutin, null, toInfo, toDate);
		t.setConfidential(document.isConfidential());
		// fromInfo is used as author only when it is an Employee. As in composeNonRouteTask, the
		// author always ends up as the current user.
		if (fromInfo instanceof Employee) t.setAuthor((Employee) fromInfo);
		if (fromInfo==null || !fromInfo.equals(me)){
			t.setAuthor(me);
		}
		if (ctrlInfo !=null){
			t.setController(ctrlInfo);
		}
		// The review version is stored for every stage, null when not approving.
		t.setReviewVersion(reviewVersion);
		t.save();
	}
}
