/*
 * Follows task progress: connects to the STOMP endpoint named by the data-endpoint attribute of
 * #progress, lists every message sent to /data and follows REDIRECT messages to their URL.
 */
(function () {
    var list = document.getElementById('progress');
    if (!list) {
        return;
    }

    var client = Stomp.over(new SockJS(list.getAttribute('data-endpoint')));
    client.connect({}, function () {
        client.subscribe('/data', function (frame) {
            var message = JSON.parse(frame.body);
            if (message.status === 'REDIRECT') {
                window.location = message.content;
                return;
            }

            var item = document.createElement('li');
            item.textContent = '[' + message.status + '] ' + message.content + ' (' + message.percent + '%)';
            list.appendChild(item);
        });
    });
})();
