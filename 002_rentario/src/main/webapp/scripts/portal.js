// Posts the portal form with portal.action = the page's action token followed by the action.
function runAction(action) {
	var form = document.getElementById('portal');
	form.elements['portal.action'].value = document.getElementById('portal.token').value + action;
	form.submit();
}
